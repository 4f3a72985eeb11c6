package com.torneno.sail.contracts;

import com.torneno.core.monitoring.ReevaluationMetrics;

public interface SailMetricsCollector {

  // Indicates whether the receiving environment should collect metrics for reeval count, duration, and pause duration.
  boolean shouldCollectMetrics();

  // Processes the provided metrics for the current request. Only relevant to implementations of #shouldCollectMetrics
  // that return true.
  void onReevaluationMetricsEnd(
      String encryptionSalt,
      ReevaluationMetrics reevaluationMetrics,
      ReevaluationMetrics.Snapshot currentSnapshot);
}
