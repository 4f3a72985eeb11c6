package com.torneno.sail.tracing;

import com.torneno.tracing.SafeTracer;

/**
 * A tracing tag a UiSource adds to the span of its evaluation.
 */
public interface Tag {

  /**
   * Sets this tag on the current span of the given tracer.
   *
   * @param tracer the tracer of the evaluation
   */
  void traceWith(SafeTracer tracer);
}
