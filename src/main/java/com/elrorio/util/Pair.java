package com.elrorio.util;

public final class Pair<F, S> {
  private static final String[] strings = {
    decrypt("".toCharArray()),
    decrypt("".toCharArray())
  };
  public F first;
  public S second;

  public static <F, S> Pair<F, S> of(F first, S second) {
    return new Pair<F, S>(first, second);
  }

  public static <F> Pair<F, F> of(F first) {
    return Pair.of(first, first);
  }

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public Pair() {
    this(null, null);
  }

  public F getFirst() {
    return this.first;
  }

  public void setFirst(F first) {
    this.first = first;
  }

  public S getSecond() {
    return this.second;
  }

  public void setSecond(S second) {
    this.second = second;
  }

  @Override
  public String toString() {
    return strings[1] + this.first + strings[0] + this.second + '}';
  }

  private static String decrypt(char[] data) {
    int l = data.length;
    for (int i = 0; l > i; ++i) {
      data[i] = (char)(data[i] ^ new char[]{'T', '\u0003', 'J', '\u0005', '|'}[i % 5]);
    }
    return new String(data).intern();
  }
}
