// Stand-in for the platform's class: a literal value in an expression.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Literal extends Tree {
  private final Value<?> value;

  public Literal(Value<?> value) {
    this.value = value;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, AppianScriptContext context) {
    return value;
  }

  @Override
  public String toString() {
    if (value.getType() == Type.STRING) {
      return "\"" + ((String) value.getValue()).replace("\"", "\"\"") + "\"";
    }
    return value.isNull() ? "null" : value.getType() == Type.BOOLEAN ? String.valueOf(value.booleanValue()) : value.toString();
  }
}
