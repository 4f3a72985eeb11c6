// Stand-in for the platform's class.
package com.torneno.core.expr.tree.performancelog;

public class PagePerformanceLogRowHolder {
}
