// Stand-in for the platform's class: ends an evaluation in save mode once the save is applied.
package com.torneno.core.expr;

public class SaveCompleted extends RuntimeException {
  private boolean signaled;

  public SaveCompleted() {
    super(null, null, false, false);
  }

  /** Marks the save as handled. */
  public void signal() {
    signaled = true;
  }

  public boolean isSignaled() {
    return signaled;
  }
}
