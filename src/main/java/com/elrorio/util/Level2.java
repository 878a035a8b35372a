/*
 * Defines a fixed set of named rank constants ordered by an integer rank from 1 to 4, plus OFF
 * ranked at Integer.MAX_VALUE. INFO, WARN, ERROR and DEFAULT are aliases of existing instances.
 * Ordering and hashing use only the rank.
 */
package com.elrorio.util;

public final class Level2
    implements Comparable {
  private static final String[] strings = {
    decrypt("".toCharArray()),
    decrypt("".toCharArray()),
    decrypt("".toCharArray()),
    decrypt("".toCharArray())
  };
  public static final Level2 LOWEST = new Level2(strings[3], 1);
  public static final Level2 LOW = new Level2(strings[2], 2);
  public static final Level2 HIGH = new Level2(strings[0], 3);
  public static final Level2 HIGHEST = new Level2(strings[1], 4);
  /**
   * The aliases reuse the same instances, so INFO == LOW holds and comparing by reference works.
   */
  public static final Level2 INFO = LOW;
  public static final Level2 WARN = HIGH;
  public static final Level2 ERROR = HIGHEST;
  /**
   * Because its rank is Integer.MAX_VALUE, OFF compares greater than every other constant.
   */
  public static final Level2 OFF = new Level2("", Integer.MAX_VALUE);
  public static final Level2 DEFAULT = OFF;
  private String name;
  private int level;

  protected Level2(String name, int level) {
    Assertions.check(name);
    this.name = name;
    this.level = level;
  }

  public String getName() {
    return this.name;
  }

  public int getLevel() {
    return this.level;
  }

  /**
   * The hash is the rank alone, and because equals is not overridden, equality stays by reference.
   */
  @Override
  public int hashCode() {
    return this.level;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public int compareTo(Object obj) {
    int flag = Assertions.flag;
    Level2 rhs = (Level2)obj;
    if (flag == 0 && this.level > rhs.level) {
      return 1;
    }
    if (this.level < rhs.level) {
      return -1;
    }
    return 0;
  }

  /**
   * XORs each char in place with a repeating five-char key and returns the interned result.
   */
  private static String decrypt(char[] data) {
    int l = data.length;
    for (int i = 0; l > i; ++i) {
      data[i] = (char)(data[i] ^ new char[]{'I', 'g', 'z', ',', 'm'}[i % 5]);
    }
    return new String(data).intern();
  }
}
