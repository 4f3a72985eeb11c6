/*
 * Metrics collector for the portable environment that opts out of collection: shouldCollectMetrics
 * always returns false, and the end-of-reevaluation callback ignores its arguments.
 */
package com.torneno.sail.portable;

import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.sail.contracts.SailMetricsCollector;

public class PortableSailMetricsCollector implements SailMetricsCollector {

  @Override
  public boolean shouldCollectMetrics() {
    return false;
  }

  @Override
  public void onReevaluationMetricsEnd(
      String encryptionSalt,
      ReevaluationMetrics reevaluationMetrics,
      ReevaluationMetrics.Snapshot currentSnapshot) {
    // no-op; we don't collect metrics in portable environments
  }
}
