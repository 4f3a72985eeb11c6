// Stand-in for the platform's class: a tracer whose spans and tags go nowhere, as no tracing backend runs.
package com.torneno.tracing;

public class SafeTracer {
  public CloseableSpan createCloseableSpan(String operationName) {
    return () -> { };
  }

  public void setTag(String key, String value) {
  }

  public void setTag(String key, boolean value) {
  }

  public void setTag(String key, long value) {
  }
}
