/*
 * Builds the desktop's SWT pop-up menu and handles its selections. It has a plugin submenu with
 * one check item per talk-thread class found in the user package, an imouto submenu with one radio
 * item per imouto directory, and an exit item. Every item reports to widgetSelected, which turns
 * the selection into Mediator calls: start or stop a thread, switch the imouto, or exit. The map
 * ties each check item to one thread instance created here, so start and stop always act on that
 * same instance.
 */
package net.ch2.pc8.imouto.ui;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.person.thread.user.Dummy;
import net.ch2.pc8.imouto.util.Debugger;
import net.ch2.pc8.imouto.util.MyUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PopupMenu implements SelectionListener {

	private Mediator mediator;
	
	private Menu menu;

	private MenuItem changeSizeItem;
	
    /**
     * 妹ファイルメニュー
     */
    private MenuItem imoutoItem;
    
    /**
     * プラグインメニュー
     */
    private MenuItem threadItem;
    
    /**
     * 終了メニュー
     */
    private MenuItem exitItem;
	
	private Menu imoutoMenu;

	private MenuItem[] imoutoMenuItems;

	private Menu threadMenu;

	private MenuItem[] threadMenuItems;
	
	/**
	 * MenuItemとImoutoTalkThreadBaseの対応表
	 */
	private HashMap<MenuItem, ImoutoTalkThreadBase> map;

	public PopupMenu(Mediator _mediator){
		mediator = _mediator;
		// The menu is parented to the imouto shell, so it belongs to that shell.
		menu = new Menu(mediator.getShellOfImoutoShell(), SWT.POP_UP);

		threadItem = new MenuItem(menu, SWT.CASCADE);
		threadMenu = new Menu(threadItem);
		threadItem.setMenu(threadMenu);
		threadItem.setText("プラグイン");
		threadItem.setImage(new Image(null, "icon.gif"));

		new Dummy();
		Class<?>[] availableClassArray = MyUtil.listPackageContents("net.ch2.pc8.imouto.person.thread.user");
		
		ArrayList<String> threadMenuItemList = new ArrayList<String>();
		ArrayList<ImoutoTalkThreadBase> imoutoTalkThreadBaseList = new ArrayList<ImoutoTalkThreadBase>();
		for(int i = 0; i < availableClassArray.length; i++){
			// Only classes whose direct superclass is ImoutoTalkThreadBase become plugins. Deeper
			// subclasses and the base class itself are left out.
			if(availableClassArray[i].getSuperclass().equals(ImoutoTalkThreadBase.class)){
				Constructor<?> cons;
				ImoutoTalkThreadBase base = null;
				try {
					// getConstructor finds only a public constructor taking exactly a Mediator.
					cons = availableClassArray[i].getConstructor(Mediator.class);
					base = (ImoutoTalkThreadBase)cons.newInstance(mediator);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				threadMenuItemList.add(base.getName());
				imoutoTalkThreadBaseList.add(base);
			}
		}
		
		// Both lists are filled in the same step, so index i in display_name and in talkThreads
		// refers to the same thread.
		String[] display_name = threadMenuItemList.toArray(new String[0]);
		ImoutoTalkThreadBase[] talkThreads = imoutoTalkThreadBaseList.toArray(new ImoutoTalkThreadBase[0]);
		threadMenuItems = new MenuItem[display_name.length];
		map = new HashMap<MenuItem, ImoutoTalkThreadBase>();
		for(int i = 0; i < threadMenuItems.length; i++){
			// A CHECK item flips its own state when clicked, and widgetSelected reads the new
			// state.
			threadMenuItems[i] = new MenuItem(threadMenu, SWT.CHECK);
			threadMenuItems[i].setText(display_name[i]);
			threadMenuItems[i].addSelectionListener(this);
			map.put(threadMenuItems[i], talkThreads[i]);
		}

        imoutoItem = new MenuItem(menu, SWT.CASCADE);
        imoutoMenu = new Menu(imoutoItem);
        imoutoItem.setMenu(imoutoMenu);
        imoutoItem.setText("いもうと");
        imoutoItem.setImage(new Image(null, "icon.gif"));

        File[] imoutoDirectoryCanonicalPathArray = mediator.getImoutoDirectories();
		imoutoMenuItems = new MenuItem[imoutoDirectoryCanonicalPathArray.length];
		for(int i = 0; i < imoutoDirectoryCanonicalPathArray.length; i++){
			// Each directory is turned into an Imouto so its name can label the radio item.
			// widgetSelected later passes that label back to mediator.getImouto.
			Imouto imouto = mediator.createImouto(imoutoDirectoryCanonicalPathArray[i]);
			// SWT keeps RADIO items in one menu mutually exclusive, so choosing one clears the
			// others.
			imoutoMenuItems[i] = new MenuItem(imoutoMenu, SWT.RADIO);
			imoutoMenuItems[i].setText(imouto.getName());
			imoutoMenuItems[i].addSelectionListener(this);
		}
		
		exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText("おしまい");
		exitItem.setImage(new Image(null, "icon.gif"));
		exitItem.addSelectionListener(this);
	}
	
	public void selectNowImoutoMenuItem(String imoutoDirectoryName){
		// Every radio item whose label equals the name of the imouto for this directory is
		// checked. The other items are not cleared here.
		Imouto imouto = mediator.getImouto(new File(imoutoDirectoryName));
        for(int i = 0; i < imoutoMenuItems.length; i++){
        	if(imoutoMenuItems[i].getText().equals(imouto.getName())){
        		imoutoMenuItems[i].setSelection(true);
        	}
        }
	}
	
	public void setVisible(boolean visible){
		menu.setVisible(visible);
	}
	
	/**
	 * スレッドにチェックを入れる。ついでにスレッドも即時開始する
	 * @param thread
	 */
	public void selectThreadItem(ImoutoTalkThreadBase thread){
		// Scans the map for the check item whose thread equals the argument, then checks it and
		// starts the thread without the start message. Only the first match is used, and an
		// unknown thread does nothing. setSelection fires no SWT event, so widgetSelected does not
		// start the thread a second time.
		Set<MenuItem> keys = map.keySet();
		Iterator<MenuItem> keyIterator = keys.iterator();
		while(keyIterator.hasNext()){
			MenuItem m = keyIterator.next();
			if(map.get(m).equals(thread)){
				m.setSelection(true);
				mediator.startThreadWithoutStartMessage(thread);
				break;
			}
		}
	}

	/**
     * 選択されたときの処理
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent se){
        Debugger.debug(se);
        // Every listener registered in the constructor is on a MenuItem, so the cast holds for all
        // events this class receives.
        MenuItem selectedItem = (MenuItem)se.getSource();
        if(selectedItem == changeSizeItem){
            mediator.changeDesktopSize();
        }else if(selectedItem == exitItem){
            mediator.exit();
        }else if(selectedItem.getParent() == imoutoMenu && selectedItem.getSelection()){
            Imouto imouto = mediator.getImouto(selectedItem.getText());
            mediator.changeImouto(imouto.getImoutoDirectory().toString());
        }else if(selectedItem.getParent() == threadMenu){
			ImoutoTalkThreadBase imoutoTalkThreadBase = map.get(selectedItem);
			// After the click, a checked item starts its thread and an unchecked one stops it.
			if(selectedItem.getSelection()){
				mediator.startThread(imoutoTalkThreadBase);
			}else{
				mediator.stopThread(imoutoTalkThreadBase);
			}
        }
    }

    /**
     * Required by SelectionListener; default selection is ignored.
     */
    public void widgetDefaultSelected(SelectionEvent se){
    }

}
