// Stand-in for the platform's class: the metrics of an evaluation, recorded by the framework's profiler.
package com.torneno.core.monitoring;

/**
 * Hands every call on to {@link com.torneno.sail.ReevaluationMetrics}, so the portable path and the
 * server path record into the same per-thread metrics.
 */
public class ReevaluationMetrics {
  /**
   * The kinds of metric the portable path records, each the profiler's kind of the same name.
   */
  public enum Kind {
    UI,
    SAVE;

    com.torneno.sail.ReevaluationMetrics.Kind toProfilerKind() {
      return com.torneno.sail.ReevaluationMetrics.Kind.valueOf(name());
    }
  }

  /**
   * A recorded metric with the metrics nested in it.
   */
  public static final class Snapshot {
    private final com.torneno.sail.ReevaluationMetrics.Metric metric;

    private Snapshot(com.torneno.sail.ReevaluationMetrics.Metric metric) {
      this.metric = metric;
    }

    @Override
    public String toString() {
      return String.valueOf(metric);
    }
  }

  private String esId;

  /**
   * The profiler decides from its own configuration whether the evaluation is recorded; the flags
   * of the portable path are not handed on.
   */
  public void onReevaluationStart(String uiSourceIdentifier, boolean isMetricsEnabled, boolean recordTopLevelMetric) {
    com.torneno.sail.ReevaluationMetrics.onReevaluationStart(uiSourceIdentifier);
  }

  public Snapshot onReevaluationEnd(String uiSourceIdentifier) {
    return new Snapshot(com.torneno.sail.ReevaluationMetrics.onReevaluationEnd(uiSourceIdentifier));
  }

  public void start(Kind kind) {
    com.torneno.sail.ReevaluationMetrics.start(kind.toProfilerKind());
  }

  public void stop(Kind kind) {
    com.torneno.sail.ReevaluationMetrics.stop(kind.toProfilerKind());
  }

  public Snapshot getSnapshot() {
    return new Snapshot(com.torneno.sail.ReevaluationMetrics.getSnapshot());
  }

  /**
   * The id of the tracked evaluation these metrics belong to.
   */
  public void setEsId(String esId) {
    this.esId = esId;
  }
}
