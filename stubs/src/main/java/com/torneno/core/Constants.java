// Stand-in for the platform's class: shared constants.
package com.torneno.core;

public final class Constants {
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;
  /** The version that names the current version of a document. */
  public static final Integer VERSION_CURRENT = -1;

  private Constants() {
  }
}
