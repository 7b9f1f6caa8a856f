/*
 * Builds the SWT display, the imouto window, the talk balloon, the popup menu and the tray icon.
 * It then shows the first imouto directory in name order and runs the event loop until the imouto
 * window is disposed. Plugins call back through noWaitTalk, which passes their face and message to
 * the display thread. The current directory name is shared state: showFace builds every face path
 * from it, and changeImouto swaps it and restarts the running plugins. runningThreads maps each
 * plugin to its runner, which stopThread, changeImouto and exit interrupt.
 */
package net.ch2.pc8.imouto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.ui.ImoutoShell;
import net.ch2.pc8.imouto.ui.PopupMenu;
import net.ch2.pc8.imouto.ui.TalkShell;
import net.ch2.pc8.imouto.ui.TaskTray;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates the windows, the popup menu and the tray icon, and joins them with the imoutos and the
 * plugin threads. Files are read relative to the working directory.
 */
public class Mediator {

	private Display display;

	private ImoutoShell imoutoShell;

	private TalkShell talkShell;

	private PopupMenu popupMenu;

	private TaskTray taskTray;

	/**
	 * 今のいもうとのディレクトリ
	 */
	private String imoutoDirectoryName;

	/**
	 * ディレクトリとImoutoの対応表
	 */
	private HashMap<File, Imouto> imoutos = new HashMap<File, Imouto>();

	/**
	 * 動いているプラグインと、それを走らせているスレッドの対応表.
	 * A Thread starts only once, so each start runs the plugin in a new Thread.
	 */
	private HashMap<ImoutoTalkThreadBase, Thread> runningThreads = new HashMap<ImoutoTalkThreadBase, Thread>();

	/**
	 * The order of steps matters. talkShell must exist before changeImouto because showFace places
	 * the balloon, and popupMenu must exist before it because changeImouto marks the menu item.
	 * The window opens only after the first face has sized it.
	 */
	public Mediator(){
		display = new Display();
		imoutoShell = new ImoutoShell(display);
		talkShell = new TalkShell(imoutoShell.getShell());
		popupMenu = new PopupMenu(this);
		taskTray = new TaskTray(this);
		changeImouto(getImoutoDirectories()[0].toString());
		imoutoShell.getShell().open();
	}

	public static void main(String[] args){
		Mediator mediator = new Mediator();
		Shell shell = mediator.getShellOfImoutoShell();
		// The loop ends when exit disposes the imouto window, and sleep waits for the next event
		// when none is queued.
		while(!shell.isDisposed()){
			if(!mediator.display.readAndDispatch()){
				mediator.display.sleep();
			}
		}
		mediator.display.dispose();
	}

	public Display getDisplay(){
		return display;
	}

	public Shell getShellOfImoutoShell(){
		return imoutoShell.getShell();
	}

	public String getImoutoDirectoryName(){
		return imoutoDirectoryName;
	}

	/**
	 * The sub-folders of "imouto", as canonical files in name order.
	 */
	public File[] getImoutoDirectories(){
		File[] directories = new File("imouto").listFiles(File::isDirectory); //$NON-NLS-1$
		try{
			for(int i = 0; i < directories.length; i++){
				directories[i] = directories[i].getCanonicalFile();
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		Arrays.sort(directories);
		return directories;
	}

	public Imouto createImouto(File imoutoDirectory){
		Imouto imouto = new Imouto(imoutoDirectory);
		imoutos.put(imoutoDirectory, imouto);
		return imouto;
	}

	public Imouto getImouto(File imoutoDirectory){
		return imoutos.get(imoutoDirectory);
	}

	public Imouto getImouto(String name){
		for(Imouto imouto : imoutos.values()){
			if(imouto.getName().equals(name)){
				return imouto;
			}
		}
		return null;
	}

	/**
	 * Switches to the imouto in this directory: her face, her menu item, and the running plugins,
	 * which restart silently so that they read her files.
	 */
	public void changeImouto(String imoutoDirectoryName){
		this.imoutoDirectoryName = imoutoDirectoryName;
		showFace("0000"); //$NON-NLS-1$
		popupMenu.selectNowImoutoMenuItem(imoutoDirectoryName);
		// The keys are copied first, because removing from runningThreads while iterating its own
		// key set would throw ConcurrentModificationException.
		for(ImoutoTalkThreadBase thread : new ArrayList<ImoutoTalkThreadBase>(runningThreads.keySet())){
			runningThreads.remove(thread).interrupt();
			popupMenu.selectThreadItem(thread);
		}
	}

	public void startThread(ImoutoTalkThreadBase thread){
		startThreadWithoutStartMessage(thread);
		noWaitTalk("0000", thread.startMessage); //$NON-NLS-1$
	}

	public void startThreadWithoutStartMessage(ImoutoTalkThreadBase thread){
		Thread runner = new Thread(thread, thread.getName());
		runner.setPriority(thread.getPriority());
		// The runner is recorded before it starts, so stopThread, changeImouto or exit can
		// interrupt it at once.
		runningThreads.put(thread, runner);
		runner.start();
	}

	public void stopThread(ImoutoTalkThreadBase thread){
		// Removing the entry lets a later startThread put a fresh runner for the same plugin.
		runningThreads.remove(thread).interrupt();
		noWaitTalk("0000", thread.endMessage); //$NON-NLS-1$
	}

	/**
	 * Shows the face and the message from any thread, without waiting for the display.
	 */
	public void noWaitTalk(final String faceId, final String message){
		// asyncExec queues the work for the display thread, since SWT widgets may only be touched
		// there, and returns at once.
		display.asyncExec(new Runnable(){
			public void run(){
				showFace(faceId);
				talkShell.talk(message);
			}
		});
	}

	/**
	 * Shows the face faceId of the current imouto, and lays the windows out for its size.
	 */
	private void showFace(String faceId){
		// The path is the directory name, a slash, faceId and .png, so directory D and face 0000
		// give D/0000.png. setFace packs the window to the image, so the layout must come after
		// it.
		imoutoShell.setFace(new StringBuilder(imoutoDirectoryName).append("/").append(faceId).append(".png").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		changeDesktopSize();
	}

	/**
	 * Puts the imouto at the bottom right of the desktop and the talk balloon above her.
	 */
	public void changeDesktopSize(){
		Rectangle area = display.getClientArea();
		Shell imouto = imoutoShell.getShell();
		Shell talk = talkShell.getShell();
		Point imoutoSize = imouto.getSize();
		Point talkSize = talk.getSize();
		// For a client area at 0,0 of 1920 by 1040, a 120 by 180 face goes to 1800,860 and the 260
		// by 90 balloon goes to 1660,770, right-aligned just above her.
		int imoutoY = area.y + area.height - imoutoSize.y;
		imouto.setLocation(area.x + area.width - imoutoSize.x, imoutoY);
		talk.setLocation(area.x + area.width - talkSize.x, imoutoY - talkSize.y);
	}

	public void displayPopupMenu(){
		popupMenu.setVisible(true);
	}

	public void openTalkShell(){
		talkShell.getShell().setVisible(true);
	}

	/**
	 * Stops the plugins and disposes the tray and the windows, which ends the event loop of main.
	 */
	public void exit(){
		// Interrupt only asks each plugin to stop, and the map is then cleared so no runner stays
		// registered.
		for(Thread runner : runningThreads.values()){
			runner.interrupt();
		}
		runningThreads.clear();
		taskTray.dispose();
		imoutoShell.getShell().dispose();
	}
}
