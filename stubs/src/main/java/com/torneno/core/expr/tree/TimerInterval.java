// Stand-in for the platform's class.
package com.torneno.core.expr.tree;

public class TimerInterval {
}
