/*
 * Holds two style resource ids as plain static ints that other code reads at run time.
 */
package com.reactcommunity.rndatetimepicker;

// Style resource ids.
public abstract class StyleResources {
  /**
   * These fields are not final, so any code can reassign them.
   */
  public static int a = 2131886511;
  public static int b = 2131886514;
}
