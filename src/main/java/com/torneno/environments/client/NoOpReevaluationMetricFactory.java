package com.torneno.environments.client;

import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.sail.contracts.SailReevaluationMetricFactory;

public class NoOpReevaluationMetricFactory implements SailReevaluationMetricFactory {
  /**
   * No metrics are recorded here, so there is no snapshot to start from: always null. The UI
   * evaluation replaces it with its own snapshot before handing it on.
   */
  @Override
  public ReevaluationMetrics.Snapshot createSnapshot(ReevaluationMetrics.Kind kind) {
    return null;
  }
}
