// Stand-in for the platform's class: the histogram of how long finding an expression's dependencies takes.
package com.torneno.core.expr.monitoring;

public final class DiscoveryHistogramMetric {
  /**
   * How the dependencies were found.
   */
  public enum Method {
    DISCOVERY,
    TREE_VISITOR
  }

  private DiscoveryHistogramMetric() {
  }
}
