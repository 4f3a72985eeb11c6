// Stand-in for the platform's class: how a deferred tree is evaluated.
package com.torneno.core.expr.tree;

public final class Eval {
  /** The deferred tree is evaluated in the context that evaluates it. */
  public static final Eval UNSAFE_EVALUATE_EXPRESSION_IN_PARENT_CONTEXT = new Eval();

  private Eval() {
  }
}
