/*
 * Renders byte counts in a table. A Long is shown as rounded kilobytes with the first suffix, or
 * as raw bytes with the second suffix when it rounds to 0 KB. A null cell is blank, and other
 * value types keep the default renderer's text. When a context is supplied, it sets the alignment.
 */
package com.elrorio.ftpapplet;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class SizeCellRenderer extends DefaultTableCellRenderer {

	private NumberFormat numberFormat;
	/**
	 * Index 0 is appended to kilobyte counts and index 1 to byte counts. Both are built by decode
	 * at class load.
	 */
	private static final String[] unitSuffixes = { decode(""), decode("") };

	private AppContext2 appController;

	public SizeCellRenderer() {
		// The integer formatter adds the default locale's grouping separators, for example 12,345.
		numberFormat = NumberFormat.getIntegerInstance();
		appController = null;
	}

	public SizeCellRenderer(AppContext2 appController) {
		numberFormat = NumberFormat.getIntegerInstance();
		
		this.appController = appController;
	}

	// Unmasks an XOR-encoded unit suffix
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 90;
				break;
			case 1:
				key = 59;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 106;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {

		// The superclass call sets colors, border and default text for the selection and focus
		// state. The branches below only replace the text.
		super.getTableCellRendererComponent(table, value, selected, focus, row, column);

		if (value == null) {
			setText("");
			
			return this;
		} 
		
		// A non-Long value keeps the superclass text and alignment unchanged.
		if(!(value instanceof Long) ) {
			
			return this;
		}


		long byteSize = ((Long) value).longValue();
		// Rounds to the nearest kilobyte. 511 bytes gives 0.499, which rounds to 0 and shows "511"
		// with the byte suffix. 512 gives 0.5, which rounds to 1, and 1536 gives 1.5, which rounds
		// to 2.
		long kBsize = Math.round((double) byteSize / 1024D);

		if (kBsize > 0) {
			setText(value != null ? numberFormat.format(kBsize) + unitSuffixes[0] : "");
		} else {
			setText(value != null ? numberFormat.format(byteSize) + unitSuffixes[1] : "");
		}
		
		// The alignment comes from the context when one was supplied.
		if(appController != null) {
			setHorizontalAlignment(appController.getSizeAlignment());
		} else {
			setHorizontalTextPosition(SwingConstants.RIGHT);
		}
		return this;
	}

}
