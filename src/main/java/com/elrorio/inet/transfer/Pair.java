/*
 * Holds a Node that carries a key and a value. accept hands it to visitor.visitPair, and toString
 * writes the key and value between two labels. The static block builds both labels the same way:
 * each char is XORed with a key chosen by its index mod 5 from 32, 94, 25, 58, 85.
 */
package com.elrorio.inet.transfer;

public class Pair extends Node {
	private String key;

	private String value;

	private static final String[] LABELS;

	// decodes the obfuscated string constants
	static {
		// Index 0 and index 5 of each string both use 32, index 1 uses 94, and each result is
		// interned before it is stored.
		String[] strings = new String[2];
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int index = 0; length > index; index++) {
			char c = chars[index];
			int mask = 0;
			switch (index % 5) {
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 58;
					break;
				default:
					mask = 85;
					break;
			}
			chars[index] = (char) (c ^ mask);
		}
		strings[0] = new String(chars).intern();
		char[] chars2 = "".toCharArray();
		int length2 = chars2.length;
		for (int index2 = 0; length2 > index2; index2++) {
			char c2 = chars2[index2];
			int mask2 = 0;
			switch (index2 % 5) {
				case 0:
					mask2 = 32;
					break;
				case 1:
					mask2 = 94;
					break;
				case 2:
					mask2 = 25;
					break;
				case 3:
					mask2 = 58;
					break;
				default:
					mask2 = 85;
					break;
			}
			chars2[index2] = (char) (c2 ^ mask2);
		}
		strings[1] = new String(chars2).intern();
		LABELS = strings;
	}

	public Pair(Object id, String key, String value) {
		super(id);
		this.key = key;
		this.value = value;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		// When Node.mode is 0, a null visitor is ignored instead of being called.
		if (Node.mode != 0 || visitor != null) {
			visitor.visitPair(this);
		}
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		// Puts the labels in index order: LABELS[0], key, LABELS[1], value. Key "a" and value "b"
		// give LABELS[0] + "a" + LABELS[1] + "b".
		return new StringBuffer().append(LABELS[0]).append(this.key).append(LABELS[1]).append(this.value).toString();
	}
}
