/*
 * Holds a Node that carries a name as well as its id. accept hands the node to
 * visitor.visitNamedItem, and toString writes PREFIX followed by the name. PREFIX is built once in
 * the static block from a string whose chars are XORed with keys chosen by index mod 5: 44, 36,
 * 20, 36, 127.
 */
package com.elrorio.inet.transfer;

public class NamedItem extends Node {
	private String name;

	private static final String PREFIX;

	// decodes the obfuscated string constant
	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int index = 0; length > index; index++) {
			char c = chars[index];
			int key = 0;
			switch (index % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 36;
					break;
				default:
					key = 127;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		PREFIX = new String(chars).intern();
	}

	public NamedItem(Object id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		// When Node.mode is 0, a null visitor is skipped and nothing is called.
		if (Node.mode != 0 || visitor != null) {
			visitor.visitNamedItem(this);
		}
	}

	@Override
	public String toString() {
		return new StringBuffer().append(PREFIX).append(this.name).toString();
	}
}
