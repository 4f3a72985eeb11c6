// Stand-in for the platform's class: starts the discovery of what an expression reads.
package com.torneno.core.expr.discovery;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.common.Session;

public final class Discovery {
  /** How far discovery looks. */
  public enum Limit {
    ALL
  }

  private Discovery() {
  }

  public static TopLevelDiscoveryBindings createTopLevelBindings(Session session, Domain defaultDomain, boolean a,
      boolean b, boolean c, Limit limit) {
    TopLevelDiscoveryBindings bindings = new TopLevelDiscoveryBindings();
    bindings.setDefaultDomain(defaultDomain);
    return bindings;
  }
}
