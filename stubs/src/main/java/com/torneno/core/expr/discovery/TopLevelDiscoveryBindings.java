// Stand-in for the platform's class: discovery bindings at the top of an expression.
package com.torneno.core.expr.discovery;

import com.torneno.core.expr.bind.DiscoveryBindings;

public class TopLevelDiscoveryBindings extends DiscoveryBindings {
}
