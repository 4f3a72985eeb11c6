// Stand-in for the platform's class: an evaluation refused by a rule of the engine.
package com.torneno.core.expr.exceptions;

public class AppianScriptException extends ExpressionRuntimeException {
  public AppianScriptException(String message) {
    super(message);
  }
}
