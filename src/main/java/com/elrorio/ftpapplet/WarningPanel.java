/*
 * A panel that centers one label showing the fixed text built by the static block, in bold red,
 * over the context's panel background.
 */
package com.elrorio.ftpapplet;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WarningPanel extends JPanel {
	private static final String warningText;

	// Unmasks the XOR-encoded warning text
	static {
		// The XOR key is chosen by the index modulo 5. For example, index 3 uses 33.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 45;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 33;
				break;
			default:
				key = 1;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		warningText = new String(chars).intern();
	}

	public WarningPanel(AppContext2 appController) {
		setLayout(new FlowLayout(FlowLayout.CENTER));
		setBackground(appController.getPanelBackground());
		JLabel warning = new JLabel(warningText);
		warning.setForeground(Color.RED);
		// deriveFont keeps the label's current font family and size and only adds bold.
		warning.setFont(warning.getFont().deriveFont(Font.BOLD));
		add(warning);
	}
}
