// Stand-in for the platform's class: the names of the string tags the framework may set on a trace.
package com.torneno.core.expr.tracing;

public final class AllowedSailFrameworkStringTags {
  public static final String threadName = "threadName";
  public static final String uiSourceType = "uiSourceType";
  public static final String performanceLogName = "performanceLogName";

  private AllowedSailFrameworkStringTags() {
  }
}
