/*
 * Renders a size value as a scaled number followed by a space and a unit symbol. SizeUnit.forValue
 * picks the unit, and the value is divided by that unit's factor before formatting.
 */
package com.elrorio.util;

import java.text.DecimalFormat;

public class SizeFormat {
  private static final String[] strings = {
    SizeFormat.decrypt("".toCharArray()),
    SizeFormat.decrypt("".toCharArray())
  };

  public static String format(double value) {
    SizeUnit u = SizeUnit.forValue(value);
    // One of two stored patterns is used, depending on whether the unit leaves the value unscaled,
    // that is, whether its factor is 1.
    String pattern = u.factor == 1L ? strings[1] : strings[0];
    // A new DecimalFormat is built on each call, so no formatter state is shared between callers.
    DecimalFormat format = new DecimalFormat(pattern + " " + u.symbol);
    return format.format(value / (double)u.factor);
  }

  /**
   * Scales the same way, but the caller's number pattern is used for every unit.
   */
  public static String format(double value, String pattern) {
    SizeUnit u = SizeUnit.forValue(value);
    DecimalFormat format = new DecimalFormat(pattern + " " + u.symbol);
    return format.format(value / (double)u.factor);
  }

  private static String decrypt(char[] data) {
    int l = data.length;
    for (int i = 0; l > i; ++i) {
      data[i] = (char)(data[i] ^ new char[]{'u', 'u', '.', 'M', '\u0012'}[i % 5]);
    }
    return new String(data).intern();
  }
}
