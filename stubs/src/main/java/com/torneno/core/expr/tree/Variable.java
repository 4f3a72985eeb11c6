// Stand-in for the platform's class: a reference domain!name, read from the bindings (a constant cons!name from its rule).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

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
    if (value == null && id.isDomain(Domain.CONS)) {
      Rule constant = RuleRepository.getRuleByName(id.getName());
      value = constant == null ? null : constant.getValue();
    }
    if (value == null && id.isDot()) {
      // domain!name.field reads a field of the variable
      String[] path = id.getName().split("\\.");
      value = new Variable(new Id(id.getDomain(), path[0])).eval(evalPath, context);
      for (int i = 1; i < path.length && value != null; i++) {
        value = value.select(path[i]);
      }
    }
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
