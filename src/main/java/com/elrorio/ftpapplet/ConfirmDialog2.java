/*
 * Shows a modal dialog with a message and a single ActionButton whose caption is the context's
 * localized text for a fixed key. Either an action event or an Enter release passed to this
 * listener is handled the same way: if the source is an ActionButton, the dialog disposes itself.
 * Unlike CertificateDialog, it does not register with the context or call it back. It lays its
 * components straight into the content pane.
 */
package com.elrorio.ftpapplet;

import cz.autel.dmi.HIGConstraints;
import cz.autel.dmi.HIGLayout;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class ConfirmDialog2 extends JDialog implements ActionListener,
		KeyListener {

	private AppContext2 appContext;
	/**
	 * The only component whose events close the dialog.
	 */
	private ActionButton okButton;
	private JLabel messageLabel;
	private static final String labelKey;

	// Unmasks the XOR-encoded button label key
	static {
		// The XOR key cycles with the index modulo 5. For example, index 5 wraps back to case 0
		// and uses 45.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 45;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 86;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		labelKey = new String(chars).intern();
	}

	public ConfirmDialog2(AppContext2 appController, JFrame parent,
			String title, String message) {

		super(parent, title, true);

		this.appContext = appController;
		int cols[] = { 11, 0, 11 };
		int rows[] = { };
		setBackground(appController.getDialogBackground());
		HIGLayout layout = new HIGLayout(cols, rows);
		HIGConstraints constraints = new HIGConstraints();
		getContentPane().setLayout(layout);
		// The dialog is passed twice together with the context, and the caption is looked up
		// through labelKey.
		okButton = new ActionButton(this, this, appController, appController
				.getLocalizedText(labelKey));
		okButton.setBackground(appController.getButtonBackground());
		okButton.setForeground(appController.getButtonForeground());

		messageLabel = new JLabel(message);
		messageLabel.setForeground(appController.getLabelForeground());
		getContentPane().add(messageLabel, constraints.rc(2, 2));
		getContentPane().add(okButton, constraints.rc(4, 2, ""));
		// The dialog is sized to its contents but not positioned, so Swing's default placement
		// applies.
		pack();

	}

	public void actionPerformed(ActionEvent event) {
		handleEvent(event);
	}

	public void keyPressed(KeyEvent k) {
	}

	public void keyReleased(KeyEvent k) {

		if (k.getKeyCode() == KeyEvent.VK_ENTER) {
			handleEvent(k);

		}
	}

	public void keyTyped(KeyEvent e) {

	}

	/**
	 * Only ActionButton sources dispose the dialog. Any other source is ignored.
	 */
	private void handleEvent(AWTEvent event) {

		Object source = event.getSource();

		if (source instanceof ActionButton) {
			dispose();
			return;
		}

	}

}
