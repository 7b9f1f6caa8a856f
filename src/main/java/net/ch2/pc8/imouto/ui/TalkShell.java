/*
 * Holds a borderless, always-on-top child of the imouto window that contains one read-only,
 * wrapping text in tooltip colours.
 */
package net.ch2.pc8.imouto.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The talk balloon. It keeps the latest message, and a click hides it.
 */
public class TalkShell {

	private Shell shell;

	private Text text;

	public TalkShell(Shell parent){
		shell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP);
		shell.setLayout(new FillLayout());
		text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
		text.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		text.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		// The size is fixed, so changeDesktopSize can place the balloon above the face before any
		// text is set.
		shell.setSize(260, 90);
		// The text fills the whole shell, so listening on it catches any click. Hiding keeps the
		// text, which openTalkShell shows again.
		text.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				shell.setVisible(false);
			}
		});
	}

	public Shell getShell(){
		return shell;
	}

	/**
	 * Shows the message in the balloon.
	 */
	public void talk(String message){
		text.setText(message);
		shell.setVisible(true);
	}
}
