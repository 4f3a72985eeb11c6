// Stand-in for the platform's class: the feature settings, read from system properties with their defaults.
package com.torneno.suite.cfg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FeatureToggleConfiguration {
  /**
   * A comma-separated list; empty by default.
   */
  public static final String SAIL_METRICS_ENDPOINTS = "torneno.features.sailMetricsEndpoints";

  /**
   * When UIs may be re-evaluated partially.
   */
  public enum PartialEvaluationMode {
    OFF,
    WHITELISTED_ONLY,
    ON
  }

  /**
   * The endpoints whose evaluations record metrics.
   */
  public List<String> getSailMetricsEndpoints() {
    return Arrays.stream(System.getProperty(SAIL_METRICS_ENDPOINTS, "").split(","))
        .map(String::trim)
        .filter(endpoint -> !endpoint.isEmpty())
        .collect(Collectors.toList());
  }
}
