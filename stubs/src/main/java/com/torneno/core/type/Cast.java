// Stand-in for the platform's class: conversions between Java and platform storage.
package com.torneno.core.type;

public final class Cast {
  private Cast() {
  }

  /** A time in milliseconds as a platform timestamp: days since the epoch. */
  public static double toKTimestamp(long millis) {
    return millis / 86_400_000d;
  }
}
