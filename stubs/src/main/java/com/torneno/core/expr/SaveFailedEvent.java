// Stand-in for the platform's class: a save that failed, for the UI source to handle.
package com.torneno.core.expr;

public class SaveFailedEvent {
  private final RuntimeException cause;
  private final Object trapId;
  private boolean handled;

  public SaveFailedEvent(RuntimeException cause, Object trapId) {
    this.cause = cause;
    this.trapId = trapId;
  }

  public RuntimeException getCause() {
    return cause;
  }

  public String getErrorMessage(java.util.Locale locale) {
    return cause.getMessage();
  }

  public Object getTrapId() {
    return trapId;
  }

  public void markAsHandled() {
    handled = true;
  }

  public boolean wasHandled() {
    return handled;
  }
}
