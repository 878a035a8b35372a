/*
 * Item listener for OptionsPanel that ties an option button to one particular item value. When
 * that value becomes selected, the button is cleared and disabled. When it is deselected, the
 * button is only re-enabled, so its previous selection is not restored. Events for other items do
 * nothing.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnableToggleListener implements ItemListener {
	final OptionsPanel owner;
	private static final String selectedValue;

	// Unmasks the XOR-encoded item value
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 118;
				break;
			case 2:
				key = 19;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 118;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		selectedValue = new String(chars).intern();
	}

	EnableToggleListener(OptionsPanel owner) {
		this.owner = owner;
		
	}

	public void itemStateChanged(ItemEvent event) {

		// The cast requires the item to be a String. Any other type throws ClassCastException.
		boolean condition = ((String) event.getItem()).equals(selectedValue);

		if (condition) {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				// Clearing the selection before disabling means the button never stays selected
				// while it is unusable.
				OptionsPanel.getOptionButton(owner).setSelected(false);
				OptionsPanel.getOptionButton(owner).setEnabled(false);
			} else {
				OptionsPanel.getOptionButton(owner).setEnabled(true);
			}
		}

	}

}
