/*
 * Checks that the singleton checker counts used heap as within a threshold only while it is at
 * most that share of the runtime's maximum heap.
 */
package com.torneno.sail.memory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemoryUsageThresholdCheckerTest {
  @Test
  void theUsedHeapIsWithinWhenItIsAtMostTheThresholdsShareOfTheMaximum() {
    MemoryUsageThresholdChecker checker = MemoryUsageThresholdChecker.getInstance();

    // A running JVM always uses some heap, so a zero share is exceeded; a share of 1.0 allows the
    // whole maximum.
    assertFalse(checker.isMemoryWithinThreshold(Runtime.getRuntime(), 0.0));
    assertTrue(checker.isMemoryWithinThreshold(Runtime.getRuntime(), 1.0));
  }
}
