/*
 * Adapts a legacy Enumeration to the Iterator interface by forwarding hasNext and next to
 * hasMoreElements and nextElement. The result is a read-only view, because remove always throws.
 */
package com.elrorio.collect;

import com.elrorio.util.EnumerationIterable;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationIterator<T> implements Iterator<T> {

  public static boolean flag = false;
  private static final String message;
  static {
    char[] data = "".toCharArray();
    for(int i = 0, len = data.length; len>i; i++){
      char entry = data[i];
      entry ^= (char) switch (i % 5) {
        case 0: yield 40;
        case 1: yield 82;
        case 2: yield 28;
        case 3: yield 44;
        default: yield 86;
      };
      data[i] = entry;
    }
    message = new String(data).intern();
  }

  public static <T> Iterator<T> asIterator(Enumeration<T> enumeration) {
        return new EnumerationIterator<>(enumeration);
    }

  /**
   * Wraps the enumeration in EnumerationIterable. The raw Enumeration parameter means the element
   * type is not checked at compile time.
   */
  public static <T> Iterable<T> asIterable(Enumeration enumeration) {
        return new EnumerationIterable(enumeration);
    }

    private final Enumeration<T> enumeration;

    public EnumerationIterator(Enumeration<T> e) {
        enumeration = e;
    }

    public boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    public T next() {
        // Once the enumeration is exhausted, this throws whatever nextElement throws, which the
        // Enumeration contract makes a NoSuchElementException.
        return enumeration.nextElement();
    }

    /**
     * An Enumeration has no way to delete elements, so removal is refused with the stored message.
     */
    public void remove() {
        throw new UnsupportedOperationException(message);
    }

}
