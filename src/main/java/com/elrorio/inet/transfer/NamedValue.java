/*
 * Wraps a single string value as a Node, dispatches it to NodeVisitor.visitNamedValue and prints
 * the value after a decoded prefix.
 */
package com.elrorio.inet.transfer;

public class NamedValue extends Node {

  private String value;
  private final static String strings;

  static
  {
    strings = decode("");
  }

  /**
   * Reverses the XOR masking applied to a string constant.
   */
  private static String decode(String value) {
    // The XOR key cycles through five values by index mod 5, so index 5 wraps back to key 119.
    char[] chars = value.toCharArray();
    for(int i = 0; i < chars.length; i++){
      int key;
      switch(i % 5){
        case 0:
          key = 119;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 79;
          break;
        case 3:
          key = 33;
          break;
        default:
          key = 127;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public NamedValue(Object parent, String value) {
    super(parent);
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public void accept(NodeVisitor visitor) {
    // Null visitors are skipped silently.
    if(visitor == null){
      return;
    }

    visitor.visitNamedValue(this);
  }

  @Override
  public String toString() {
    // The decoded prefix comes first, then the value, which StringBuilder appends as the text null
    // when it is unset.
    return (new StringBuilder((String)strings)).append(value).toString();
  }
}
