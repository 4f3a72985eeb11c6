// Stand-in for the platform's class: a function of positional arguments.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public abstract class Function implements Evaluable {
  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  @Override
  public Value eval(EvalPath evalPath, String[] keywords, Value[] args, AppianScriptContext context) throws ScriptException {
    return eval(evalPath, args, context);
  }

  /** Fails unless there are from {@code min} to {@code max} arguments. */
  protected void check(Value[] args, int min, int max) {
    int n = args == null ? 0 : args.length;
    if (n < min || n > max) {
      throw new AppianScriptException(getClass().getSimpleName() + " takes " + (min == max ? String.valueOf(min) : min + " to " + max)
          + " arguments, not " + n);
    }
  }
}
