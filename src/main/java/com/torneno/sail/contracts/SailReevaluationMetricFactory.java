package com.torneno.sail.contracts;

import com.torneno.core.monitoring.ReevaluationMetrics;

/**
 * Creates the reevaluation metrics snapshots a UI evaluation starts from, as the current environment records them.
 */
public interface SailReevaluationMetricFactory {

  /**
   * @param kind the kind of metric the snapshot is for
   * @return the snapshot to start from, or null if the environment records no metrics
   */
  ReevaluationMetrics.Snapshot createSnapshot(ReevaluationMetrics.Kind kind);
}
