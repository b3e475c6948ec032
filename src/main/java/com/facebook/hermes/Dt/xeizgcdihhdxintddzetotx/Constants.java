/*
 * Declares seven fixed int constants for other code to read; none of them is computed or changed
 * at run time.
 */
package com.facebook.hermes.Dt.xeizgcdihhdxintddzetotx;

public final class Constants {
  /**
   * As static final ints with literal values, these are compile-time constants that the compiler
   * copies into the code using them.
   */
  public static final int VALUE_1 = -1506149800;
  public static final int VALUE_2 = -1185627020;
  public static final int VALUE_3 = 333097078;
  public static final int VALUE_4 = -1653621821;
  public static final int VALUE_5 = 938045194;
  public static final int VALUE_6 = 1816983156;
  public static final int VALUE_7 = -1186592409;
}
