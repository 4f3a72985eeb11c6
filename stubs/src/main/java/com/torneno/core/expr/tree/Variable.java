// Stand-in for the platform's class: a reference domain!name, read from the bindings.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

public class Variable extends Tree {
  /** The variable that holds the current eval path. */
  public static final Id EVAL_PATH = new Id(Domain.FV, "evalPath");

  private final Id id;

  public Variable(Id id) {
    this.id = id;
  }

  public Id getId() {
    return id;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, AppianScriptContext context) throws InvalidVariableScriptException {
    Value<?> value = context.lookup(id);
    if (value == null) {
      throw new InvalidVariableScriptException(id);
    }
    return value;
  }

  @Override
  public String toString() {
    return id.toString();
  }
}
