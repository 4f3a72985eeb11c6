// Stand-in for the platform's class: what a function's work is bound by.
package com.torneno.core.expr.fn;

public enum ResourceBoundCategory {
  NON_IO_BOUND,
  IO_BOUND
}
