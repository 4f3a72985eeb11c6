// Stand-in for the platform's class: names the method being run in the messages logged within it.
package com.torneno.tempo.util;

import java.util.Arrays;

import org.apache.log4j.Logger;

public final class FeatureContext {
  private static final Logger LOG = Logger.getLogger(FeatureContext.class);

  private final Class<?> type;
  private final String methodName;
  private final Object[] args;

  private FeatureContext(Class<?> type, String methodName, Object[] args) {
    this.type = type;
    this.methodName = methodName;
    this.args = args;
  }

  public static FeatureContext beginMethod(Class<?> type, String methodName, Object... args) {
    return new FeatureContext(type, methodName, args);
  }

  /**
   * Nothing is kept per method, so there is nothing to close.
   */
  public static void endMethod() {
  }

  /**
   * Messages are logged at debug level.
   */
  public static boolean isLogEnabled() {
    return LOG.isDebugEnabled();
  }

  public void logMessage(String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(type.getSimpleName() + "." + methodName + Arrays.toString(args) + ": " + message);
    }
  }
}
