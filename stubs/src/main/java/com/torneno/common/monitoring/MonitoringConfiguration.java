// Stand-in for the platform's class: the monitoring settings, read from system properties with their defaults.
package com.torneno.common.monitoring;

public class MonitoringConfiguration {
  public static final String CAPTURE_SYSTEM_RULES_METRICS = "torneno.monitoring.captureSystemRulesMetrics";

  /**
   * Off unless the system property is "true".
   */
  public boolean captureSystemRulesMetrics() {
    return Boolean.getBoolean(CAPTURE_SYSTEM_RULES_METRICS);
  }
}
