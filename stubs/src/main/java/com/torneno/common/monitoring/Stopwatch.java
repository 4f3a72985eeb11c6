// Stand-in for the platform's class: measures the time since it was made.
package com.torneno.common.monitoring;

import java.util.concurrent.TimeUnit;

public class Stopwatch {
  private final long startNanos = System.nanoTime();
  private long stopNanos = -1;

  /**
   * The milliseconds since the start; the watch keeps running.
   */
  public long measureMillis() {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
  }

  /**
   * Stops the watch at its first call and gives the milliseconds from the start to the stop.
   */
  public long stopGetTimeMs() {
    if (stopNanos < 0) {
      stopNanos = System.nanoTime();
    }
    return TimeUnit.NANOSECONDS.toMillis(stopNanos - startNanos);
  }
}
