/*
 * Holds a name and a path for one listing item as a Node, hands itself to a NodeVisitor through
 * visitListingEntry, and builds its text form by placing decoded constants around those two
 * values.
 */
package com.elrorio.inet.transfer;

public class ListingEntry extends Node {

  private String name;
  private String path;

  private final static String[] strings;

  static
  {
    String[] m__strings = new String[2];
    m__strings[0] = decode("");
    m__strings[1] = decode("");
    strings = m__strings;
  }

  /**
   * Reverses the XOR masking applied to a string constant.
   */
  private static String decode(String value) {
    // Each character is XORed with one of five keys chosen by its index mod 5, so index 7 uses key
    // 10; running the same pass twice restores the input.
    char[] chars = value.toCharArray();
    for(int i = 0; i < chars.length; i++){
      int key;
      switch(i % 5){
        case 0:
          key = 56;
          break;
        case 1:
          key = 39;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 80;
          break;
        default:
          key = 33;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ListingEntry(Object parent, String name, String path) {
    super(parent);
    this.name = name;
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  @Override
  public void accept(NodeVisitor visitor) {
    // A null visitor is ignored instead of being dereferenced.
    if(visitor == null){
      return;
    }

    visitor.visitListingEntry(this);
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return (new StringBuilder(strings[1])).append(name).append(strings[0]).append(path).toString();
  }
}
