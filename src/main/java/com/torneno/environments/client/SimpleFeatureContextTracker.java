package com.torneno.environments.client;

import com.torneno.sail.contracts.SailFeatureContextTracker;

import java.util.function.Supplier;

public class SimpleFeatureContextTracker implements SailFeatureContextTracker {
  /**
   * Runs the work directly with no tracking. clazz and methodName are ignored, and exceptions
   * propagate unchanged.
   */
  @Override
  public void trackMethod(Class<?> clazz, String methodName, Runnable runnable) {
    runnable.run();
  }

  @Override
  public <T> T trackMethod(Class<?> clazz, String methodName, Supplier<T> supplier) {
    return supplier.get();
  }
}
