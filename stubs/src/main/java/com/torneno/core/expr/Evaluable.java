// Stand-in for the platform's class: something a call can evaluate.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public interface Evaluable {
  /** Evaluates with the call's keywords (null for a positional argument) and argument values. */
  Value eval(EvalPath evalPath, String[] keywords, Value[] args, AppianScriptContext context) throws ScriptException;
}
