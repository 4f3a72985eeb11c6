/*
 * Metrics observer that discards every reevaluation duration it is given; it holds no state, so
 * the shared INSTANCE can be reused everywhere.
 */
package com.torneno.environments.client;

import com.torneno.sail.contracts.ReevaluationMetricsObserver;

public class NoOpReevaluationMetricsObserver implements ReevaluationMetricsObserver {
  public static final NoOpReevaluationMetricsObserver INSTANCE = new NoOpReevaluationMetricsObserver();

  @Override
  public void recordReevaluationDuration(String uiSourceClassName, double durationSeconds) {}
}
