// Stand-in for the platform's class: holds the row of a page's performance log; only handed on.
package com.torneno.core.expr.tree.performancelog;

public class PagePerformanceLogRowHolder {
}
