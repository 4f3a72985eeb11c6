/*
 * Reports whether used heap stays within a proportion of the maximum heap, caching the answer in a
 * shared singleton and re-measuring only after an interval that lengthens once the limit is
 * exceeded; the proportion is the forced override when set, otherwise ParseFactory's value.
 */
package com.torneno.sail.memory;

import com.torneno.core.expr.ParseFactory;
import com.google.common.annotations.VisibleForTesting;

public final class MemoryUsageThresholdChecker {

  private static final MemoryUsageThresholdChecker instance = new MemoryUsageThresholdChecker();
  private Double forcedThreshold;
  private long lastMemoryCheckMs = 0L;
  /**
   * Starts true, so the first interval is 10 seconds, and the zero check time makes the first call
   * measure.
   */
  private boolean memoryIsWithinThreshold = true;

  public static MemoryUsageThresholdChecker getInstance() {
    return instance;
  }

  private MemoryUsageThresholdChecker() {}

  private long timeBetweenMemoryUsageChecksMs() {
    if (memoryIsWithinThreshold) {
      return 10000L;
    } else {
      // If memory is "low", just check it every 5 minutes.
      return 300000L;
    }
  }

  public boolean isMemoryWithinThreshold() {
    final long currentTime = System.currentTimeMillis();
    // Strict comparison: a call exactly 10000 ms after the last check still gets the cached
    // answer.
    if (currentTime - lastMemoryCheckMs > timeBetweenMemoryUsageChecksMs()) {
      lastMemoryCheckMs = currentTime;
      final Double threshold = forcedThreshold == null ? ParseFactory.getPartialEvaluationMaximumMemoryProportion()
          : forcedThreshold;
      this.memoryIsWithinThreshold = isMemoryWithinThreshold(Runtime.getRuntime(), threshold);
    }
    return memoryIsWithinThreshold;
  }

  @VisibleForTesting
  boolean isMemoryWithinThreshold(final Runtime runtime, final Double threshold) {
    // Used heap is total minus free; with a 1000 MB maximum and threshold 0.8, exactly 800 MB used
    // still counts as within.
    return runtime.totalMemory() - runtime.freeMemory() <= runtime.maxMemory() * threshold;
  }
  
  @VisibleForTesting
  Double getForcedThreshold() {
    return forcedThreshold;
  }

  /**
   * Takes effect only at the next re-measurement, not on the next call.
   */
  public void setForcedThreshold(final Double threshold) {
    this.forcedThreshold = threshold;
  }

  public void resetForcedThreshold() {
    this.forcedThreshold = null;
  }
}
