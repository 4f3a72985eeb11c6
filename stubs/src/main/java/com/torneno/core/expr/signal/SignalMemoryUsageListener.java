// Stand-in for the platform's class.
package com.torneno.core.expr.signal;

public class SignalMemoryUsageListener {
}
