/*
 * Places the application icon in the system tray. A right-click asks the Mediator to show the
 * pop-up menu. A double-click brings the imouto shell forward and opens the talk shell. dispose
 * releases the tray item, its icon and the tray.
 */
package net.ch2.pc8.imouto.ui;

import net.ch2.pc8.imouto.Mediator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class TaskTray {

	private Tray tray;
	
	private TrayItem trayItem;

	public TaskTray(Mediator mediator){
		tray = mediator.getDisplay().getSystemTray();
		trayItem = new TrayItem(tray, SWT.NONE);
		trayItem.setToolTipText("偽いもうとデスクトップ");
    	// The icon Image is created here, so this class owns it and dispose must release it.
    	trayItem.setImage(new Image(mediator.getDisplay(), "icon.ico"));

    	/**
    	 * 右クリック時のメニューを表示するための設定.
    	 */
    	trayItem.addListener(SWT.MenuDetect, new Listener() {
    		public void handleEvent(Event e) {
    			mediator.displayPopupMenu();
    		}
    	});

    	/**
    	 * デフォルトの選択動作を設定する
    	 * ダブルクリックされたときの処理
    	 */
    	trayItem.addSelectionListener(new SelectionAdapter(){
    		public void widgetDefaultSelected(SelectionEvent se){
    			// The imouto shell is forced active before the talk shell opens.
    			mediator.getShellOfImoutoShell().forceActive();
    			mediator.openTalkShell();
    		}
    	});
	}

	/**
	 * The item is disposed before its icon and the tray that holds it.
	 */
	public void dispose(){
		// The image is read before the item is disposed, because SWT throws when a disposed widget
		// is used.
		Image icon = trayItem.getImage();
		trayItem.dispose();
		icon.dispose();
		tray.dispose();
	}
}
