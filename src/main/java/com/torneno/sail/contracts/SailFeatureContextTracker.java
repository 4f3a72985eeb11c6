package com.torneno.sail.contracts;

import java.util.function.Supplier;

/**
 * Dependency for Portable Sail services to enable feature context tracking during evaluation
 */
public interface SailFeatureContextTracker {
  /**
   * Tracks execution of the provided functional if the service supports feature context tracking. Otherwise simply
   * execute the method.
   *
   * @param service the service class to trace
   * @param methodName the name of the service method
   * @param fct the evaluation functional to execute
   */
  void trackMethod(Class<?> service, final String methodName, final Runnable fct);

  /**
   * Tracks execution of the provided supplier if the service supports feature context tracking. Otherwise simply
   * execute the method.
   *
   * @param service the service class to trace
   * @param methodName the name of the service method
   * @param fct the evaluation supplier to execute
   */
  <T> T trackMethod(Class<?> service, final String methodName, final Supplier<T> fct);
}
