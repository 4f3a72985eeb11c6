// Stand-in for the platform's class: a checked failure while parsing or evaluating an expression.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }
}
