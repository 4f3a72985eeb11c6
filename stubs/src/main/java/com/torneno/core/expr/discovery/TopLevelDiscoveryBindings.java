// Stand-in for the platform's class.
package com.torneno.core.expr.discovery;

public class TopLevelDiscoveryBindings {
}
