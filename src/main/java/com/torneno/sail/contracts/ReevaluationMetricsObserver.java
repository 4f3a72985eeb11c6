package com.torneno.sail.contracts;

/**
 * Receives how long each outermost UI reevaluation took, so the environment can record it.
 */
public interface ReevaluationMetricsObserver {

  /**
   * @param uiSourceClassName simple class name of the evaluated UiSource
   * @param durationSeconds duration of the reevaluation, including failed ones
   */
  void recordReevaluationDuration(String uiSourceClassName, double durationSeconds);
}
