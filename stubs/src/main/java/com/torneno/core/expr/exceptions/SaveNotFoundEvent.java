// Stand-in for the platform's class: a save request whose target the evaluation did not reach.
package com.torneno.core.expr.exceptions;

/**
 * Ends a save evaluation like {@link com.torneno.core.expr.SaveCompleted} does, so it carries no
 * stack trace.
 */
public class SaveNotFoundEvent extends RuntimeException {
  public SaveNotFoundEvent() {
    super("Save target not found", null, false, false);
  }
}
