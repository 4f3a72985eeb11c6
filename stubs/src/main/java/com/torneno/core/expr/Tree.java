// Stand-in for the platform's class: a node of a parsed expression.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Eval;
import com.torneno.core.expr.tree.visitor.ProcessDataDependencyVisitor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class Tree implements Serializable {
  public abstract Value<?> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException;

  public List<Tree> children() {
    return Collections.emptyList();
  }

  /** A tree whose evaluation happens later, in the context that evaluates it; the stand-in needs no wrapper. */
  public Tree defer(EvalPath evalPath, Eval mode, Object options) {
    return this;
  }

  public Set<Id> accept(ProcessDataDependencyVisitor visitor) {
    return visitor.visit(this);
  }
}
