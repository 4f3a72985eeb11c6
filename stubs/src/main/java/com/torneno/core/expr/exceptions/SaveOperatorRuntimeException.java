// Stand-in for the platform's class: a save into a target failed.
package com.torneno.core.expr.exceptions;

public class SaveOperatorRuntimeException extends ExpressionRuntimeException {
  private final boolean loggingEnabled;

  /**
   * The message is the cause's own, so the failure reads as the cause.
   */
  public SaveOperatorRuntimeException(Throwable cause, boolean loggingEnabled) {
    super(cause);
    this.loggingEnabled = loggingEnabled;
  }

  public boolean isLoggingEnabled() {
    return loggingEnabled;
  }
}
