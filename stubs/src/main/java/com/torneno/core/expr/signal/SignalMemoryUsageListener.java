// Stand-in for the platform's class: logs the size of the signal graphs, when the setting turns memory usage tracking on.
package com.torneno.core.expr.signal;

import org.apache.log4j.Logger;

public class SignalMemoryUsageListener {
  public static final String MEMORY_USAGE_TRACKING = "torneno.sail.signalMemoryUsageTracking";
  private static final Logger LOG = Logger.getLogger(SignalMemoryUsageListener.class);

  /** Off unless the system property is "true". */
  public static boolean isMemoryUsageTrackingEnabled() {
    return Boolean.getBoolean(MEMORY_USAGE_TRACKING);
  }

  public static void logRegistryStatistics(SignalRegistry registry) {
    LOG.info("Signal registry holds " + registry.size() + " signals");
  }

  public void logStatistics(Signal signal) {
    LOG.info("Signal " + signal.id() + " evaluates in a registry of "
        + signal.context().getAppianTopParent().getSignalRegistry().size() + " signals");
  }
}
