// Stand-in for the platform's class: checks of what the code takes for granted.
package com.appian.core.base;

public final class Assume {
  private Assume() {
  }

  /**
   * Throws IllegalStateException with the formatted message when the condition is false.
   */
  public static void that(boolean condition, String messageFormat, Object... args) {
    if (!condition) {
      throw new IllegalStateException(String.format(messageFormat, args));
    }
  }
}
