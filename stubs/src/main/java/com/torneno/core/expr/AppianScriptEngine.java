// Stand-in for the platform's class: compiles and evaluates expression text.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public final class AppianScriptEngine {
  private static final AppianScriptEngine ENGINE = new AppianScriptEngine();

  private AppianScriptEngine() {
  }

  public static AppianScriptEngine get() {
    return ENGINE;
  }

  /** The parse of an expression the code itself writes; a parse error is thrown undeclared. */
  public Parse compileInternal(String expression) {
    try {
      return ParseFactory.create(expression);
    } catch (ScriptException e) {
      throw UndeclaredExceptionFactory.throwPending(e);
    }
  }

  public Value eval(String expression, AppianScriptContext context, EvalPath evalPath) throws ScriptException {
    return ParseFactory.create(expression).eval(evalPath, context, false, false);
  }
}
