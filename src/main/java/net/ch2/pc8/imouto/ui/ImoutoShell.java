/*
 * Holds a borderless, always-on-top window whose only child, a label filling it, shows the current
 * face image.
 */
package net.ch2.pc8.imouto.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The imouto window: her face and nothing else.
 */
public class ImoutoShell {

	private Shell shell;

	private Label faceLabel;

	public ImoutoShell(Display display){
		shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
		shell.setText("偽いもうとデスクトップ");
		shell.setLayout(new FillLayout());
		faceLabel = new Label(shell, SWT.NONE);
	}

	public Shell getShell(){
		return shell;
	}

	/**
	 * Shows the image in this file, and fits the window to it.
	 */
	public void setFace(String fileName){
		// The old image is disposed only after the new one is on the label, which frees its native
		// resources without leaving the label on a disposed image. pack then sizes the window to
		// the new face.
		Image oldFace = faceLabel.getImage();
		faceLabel.setImage(new Image(shell.getDisplay(), fileName));
		if(oldFace != null){
			oldFace.dispose();
		}
		shell.pack();
	}
}
