/*
 * Keeps the tab title of the panel's third table in step with that table's row count. The table
 * fills the viewport height only while it has rows and the panel is not paused.
 */
package com.elrorio.ftpapplet.console;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

class ThirdTabTitleListener implements TableModelListener {

	
	final TransferPanel owner;

	
	public void tableChanged(TableModelEvent e) {
		// While TransferPanel.paused is set, the title is left as it is and the table stops
		// filling the viewport.
		boolean isPaused = TransferPanel.paused;
		TableModel tm = (TableModel) e.getSource();
		int rows = tm.getRowCount();
		// The title is the label looked up with the second fixed string, then the first fixed
		// string, then the number of rows.
		String title = TransferPanel.ownerOf(owner).getLabel(strings[1])
				+ strings[0]
				+ String.valueOf(rows)
				+ "";
		if (!isPaused) {
			TransferPanel.setTitleOf(owner, TransferPanel.thirdTableOf(owner), title);
			if (rows > 0) {
				TransferPanel.thirdTableOf(owner).setFillsViewportHeight(true);
				return;
			}
		}
		TransferPanel.thirdTableOf(owner).setFillsViewportHeight(false);
	}

	ThirdTabTitleListener(TransferPanel transferpanel) {
		super();
		owner = transferpanel;
	}

	/**
	 * Two fixed texts built once when the class loads; they are used only for the title.
	 */
	private static final String strings[];

	static {
		String as[] = new String[2];
		char ac[];
		int l = (ac = "".toCharArray()).length;
		for (int i = 0; i < (l = l); i++)
			ac[i] ^= switch (i % 5) {
			case 0:
				yield '\027';

			case 1:
				yield 'U';

			case 2:
				yield '3';

			case 3:
				yield 'S';

			default:
				yield 'I';
			}
			;

		as[0] = (new String(ac)).intern();
		char ac1[];
		l = (ac1 = "".toCharArray()).length;
		for (int j = 0; j < (l = l); j++)
			ac1[j] ^= switch (j % 5) {
			case 0:
				yield '\027';

			case 1:
				yield 'U';

			case 2:
				yield '3';

			case 3:
				yield 'S';

			default:
				yield 'I';
			}
			;

		as[1] = (new String(ac1)).intern();
		strings = as;
	}
}
