/*
 * A text field with a right-click popup holding copy, paste and cut items. A PopupTrigger is
 * registered as its mouse listener, and one shared ClipboardActionListener serves all three items,
 * which differ only by action command. Item labels are looked up in the context's resources with
 * keys from the string table, which the static block fills before any instance is built. Static
 * accessors let other classes in the package reach the private menu, its items and the clipboard
 * reader.
 */
package com.elrorio.ftpapplet;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class ClipboardTextField extends JTextField implements ClipboardOwner {
	/**
	 * Each of these is set once in the constructor and afterwards only read through the static
	 * accessors.
	 */
	private JPopupMenu popupMenu = null;
	private AppContext2 context = null;
	private JMenuItem copyItem = null;
	private JMenuItem pasteItem = null;
	private JMenuItem cutItem = null;

	private static final String[] strings;

	public ClipboardTextField(String text, AppContext2 appContext) {
		super(text);
		this.context = appContext;
		addMouseListener(new PopupTrigger(this, null));
		this.popupMenu = new JPopupMenu();
		ClipboardActionListener clipboardListener = new ClipboardActionListener(
				this, null);
		// Label keys and action commands come from different slots of the table: copy uses 4 and
		// 1, paste 5 and 3, cut 2 and 0. Reordering the table would mix labels and commands.
		this.copyItem = new JMenuItem(this.context.getResources().getString(strings[4]));
		this.copyItem.setActionCommand(strings[1]);
		this.copyItem.addActionListener(clipboardListener);
		this.popupMenu.add(this.copyItem);
		this.pasteItem = new JMenuItem(this.context.getResources().getString(strings[5]));
		this.pasteItem.setActionCommand(strings[3]);
		this.pasteItem.addActionListener(clipboardListener);
		this.popupMenu.add(this.pasteItem);
		this.cutItem = new JMenuItem(this.context.getResources().getString(strings[2]));
		this.cutItem.setActionCommand(strings[0]);
		this.cutItem.addActionListener(clipboardListener);
		this.popupMenu.add(this.cutItem);
	}

	/**
	 * Returns the clipboard text as is, or null when it is missing or blank.
	 */
	private String getClipboardText() throws Exception {
		int guard = AppContext2.guard;
		// If the clipboard holds no string data, getTransferData throws
		// UnsupportedFlavorException, which reaches the caller instead of producing null.
		Object contents = Toolkit.getDefaultToolkit().getSystemClipboard()
				.getContents(null)
				.getTransferData(DataFlavor.stringFlavor);
		if ((guard == 0) && (contents == null))
			return null;
		// Blankness is tested on the trimmed copy, but with guard at 0 the untrimmed text is
		// returned, so "  ab " comes back with its spaces, while "   " gives null.
		String str = contents.toString();
		String trimmed = str.trim();
		if (guard == 0) {
			if (trimmed.length() == 0)
				return null;
			return str;
		}
		// Reached only when guard is nonzero, and then the trimmed text is returned.
		return trimmed;
	}

	/**
	 * Required by ClipboardOwner; nothing is held here that needs releasing when another owner
	 * takes the clipboard.
	 */
	public void lostOwnership(Clipboard clipboard,
			Transferable transferable) {
	}

	/**
	 * Gives package classes access to the private reader; its exceptions pass through unchanged.
	 */
	static String readClipboard(ClipboardTextField field) throws Exception {
		return field.getClipboardText();
	}

	static JMenuItem getPasteItem(ClipboardTextField field) {
		return field.pasteItem;
	}

	static JMenuItem getCopyItem(ClipboardTextField field) {
		return field.copyItem;
	}

	static JMenuItem getCutItem(ClipboardTextField field) {
		return field.cutItem;
	}

	static JPopupMenu getPopupMenu(ClipboardTextField field) {
		return field.popupMenu;
	}

	static {
		// Six entries, each made by XOR-ing a literal's characters with keys cycling by position
		// modulo 5, then interning. The slot order matters because the constructor indexes the
		// slots directly.
		String[] decoded = new String[6];
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int i = 0; length > i; i++) {
			int index = i;
			char[] target = chars;
			target[index] = (char) (target[index] ^ (i % 5 == 0 ? 118
					: i % 5 == 1 ? 9 : i % 5 == 2 ? 104 : i % 5 == 3 ? 66
							: 102));
		}
		decoded[0] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int i = 0; length > i; i++) {
			int index = i;
			char[] target = chars;
			target[index] = (char) (target[index] ^ (i % 5 == 0 ? 118
					: i % 5 == 1 ? 9 : i % 5 == 2 ? 104 : i % 5 == 3 ? 66
							: 102));
		}
		decoded[1] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int i = 0; length > i; i++) {
			int index = i;
			char[] target = chars;
			target[index] = (char) (target[index] ^ (i % 5 == 0 ? 118
					: i % 5 == 1 ? 9 : i % 5 == 2 ? 104 : i % 5 == 3 ? 66
							: 102));
		}
		decoded[2] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int i = 0; length > i; i++) {
			int index = i;
			char[] target = chars;
			target[index] = (char) (target[index] ^ (i % 5 == 0 ? 118
					: i % 5 == 1 ? 9 : i % 5 == 2 ? 104 : i % 5 == 3 ? 66
							: 102));
		}
		decoded[3] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int i = 0; length > i; i++) {
			int index = i;
			char[] target = chars;
			target[index] = (char) (target[index] ^ (i % 5 == 0 ? 118
					: i % 5 == 1 ? 9 : i % 5 == 2 ? 104 : i % 5 == 3 ? 66
							: 102));
		}
		decoded[4] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int i = 0; length > i; i++) {
			int index = i;
			char[] target = chars;
			target[index] = (char) (target[index] ^ (i % 5 == 0 ? 118
					: i % 5 == 1 ? 9 : i % 5 == 2 ? 104 : i % 5 == 3 ? 66
							: 102));
		}
		decoded[5] = new String(chars).intern();
		strings = decoded;
	}
}
