// Stand-in for the platform's class: a reference to a variable that is not bound.
package com.torneno.core.expr;

public class InvalidVariableScriptException extends RuntimeException {
  private final Id id;

  public InvalidVariableScriptException(Id id) {
    super("Invalid variable: " + id);
    this.id = id;
  }

  public Id getId() {
    return id;
  }
}
