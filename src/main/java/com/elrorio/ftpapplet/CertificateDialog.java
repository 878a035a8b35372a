/*
 * Shows a modal message dialog with a ButtonPanel below the text. Depending on which kind of
 * button fires, it either closes itself or closes and then asks the app context to confirm, or to
 * confirm and close. Both constructors register the dialog with the context and place the label
 * and buttons in one middle grid column. They then pack the dialog and center it over the
 * context's main frame. The first constructor looks up its text through the context's localized
 * text with a fixed key. The second shows the given message as is. Action events and Enter key
 * releases share one handler.
 */
package com.elrorio.ftpapplet;

import cz.autel.dmi.HIGConstraints;
import cz.autel.dmi.HIGLayout;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CertificateDialog extends JDialog implements ActionListener, KeyListener {
	/**
	 * When true, the affirmative button leads to confirmAndClose on the context instead of
	 * confirm.
	 */
	private boolean closeParent;

	private AppContext2 appController;
	private JLabel messageLabel;
	/**
	 * Lookup key passed to getLocalizedText by the first constructor. The static block sets it
	 * once at class load.
	 */
	private static final String labelKey;
	private JPanel contentPanel;
	private JPanel actionPanel;
	    ImageIcon icon;

	// Unmasks the XOR-encoded message key
	static {
		// Each character is XORed with a key picked by its index modulo 5, so the five keys repeat
		// in a cycle. For example, index 7 gives 7 % 5 = 2 and so uses 56.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 58;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 58;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		labelKey = new String(chars).intern();
	}
	 
	public CertificateDialog(final AppContext2 appController, boolean closeParentOnClose, final JFrame parent, String name) {

		// The third argument makes the dialog modal, so showing it blocks the caller until it is
		// disposed.
		super(parent, name, true);

		this. appController = appController;
		this. closeParent = closeParentOnClose;
		
		this.  appController.registerDialog(this);
		
		// This constructor paints the dialog with the panel background, while the message-only
		// constructor uses the dialog background.
		setBackground( appController.getPanelBackground());
		messageLabel = new JLabel( appController.getLocalizedText(labelKey));
		messageLabel.setForeground( appController.getLabelForeground());

		// There are two 11-pixel gutter columns around a middle column of width 0, which HIGLayout
		// sizes from its components' preferred widths.
		int cols[] = { 11, 0, 11 };
		int rows[] = { };

		HIGLayout layout = new HIGLayout(cols, rows);
		HIGConstraints constraints = new HIGConstraints();
		contentPanel = new JPanel();
		
		contentPanel.setLayout(layout);
		// The dialog itself is passed twice to ButtonPanel along with the context.
		actionPanel = new ButtonPanel( appController, this, this);

		// The label goes in row 2 and the buttons two rows lower, both in the middle column.
		contentPanel.add(messageLabel, constraints.rc(2, 2));
		contentPanel.add(actionPanel, constraints.rc(4, 2, ""));
		contentPanel.setBackground( appController.getPanelBackground());
		
		getContentPane().add(contentPanel);

		// Packing first gives the dialog its real size, which setLocationRelativeTo needs for
		// centering.
		pack();

		setLocationRelativeTo( appController.getMainFrame());

	}
	
	/**
	 * The message is shown verbatim, with no localized lookup.
	 */
	public CertificateDialog(final AppContext2 appController, boolean closeParentOnClose, final JFrame parent, String name, String message) {
	    
		super(parent, name, true);

		this. appController = appController;
		this. closeParent = closeParentOnClose;

		this.  appController.registerDialog(this);
		
		
		setBackground( appController.getDialogBackground());
		messageLabel = new JLabel(message);
		messageLabel.setForeground( appController.getLabelForeground());
		int cols[] = { 11, 0, 11 };
		int rows[] = { };

		HIGLayout layout = new HIGLayout(cols, rows);
		HIGConstraints constraints = new HIGConstraints();
		contentPanel = new JPanel();
		contentPanel.setLayout(layout);
		actionPanel = new ButtonPanel( appController, this, this);
		contentPanel.setBackground( appController.getPanelBackground());
		contentPanel.add(messageLabel, constraints.rc(2, 2));
		contentPanel.add(actionPanel, constraints.rc(4, 2, ""));

		getContentPane().add(contentPanel);

		pack();	
		
		setLocationRelativeTo( appController.getMainFrame());
	     

	}

	public void actionPerformed(ActionEvent event) {

		handleEvent(event);

	}

	public void keyPressed(KeyEvent s) {

	}

	public void keyReleased(KeyEvent e) {
		// Only the Enter key's release is acted on. Press and typed events do nothing.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			handleEvent(e);

		}
	}

	public void keyTyped(KeyEvent k) {

	}

	/**
	 * Dispatches on the type of the event source. Sources that are neither ActionButton nor
	 * CancelButton are ignored.
	 */
	private void handleEvent(AWTEvent event) {

		Object source = event.getSource();

		if(source instanceof ActionButton) {

			// The dialog is disposed before the context call, so it is already gone when
			// confirmation runs. The return keeps confirm from also running after confirmAndClose.
			if (this.closeParent) {
				dispose();
				appController.confirmAndClose();
				return;
			}

			dispose();
			appController.confirm();

		} else if (source instanceof CancelButton) {

			// Cancel only closes the dialog and makes no call on the context.
			dispose();

		}

	}
}
