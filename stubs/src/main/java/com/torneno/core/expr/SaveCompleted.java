// Stand-in for the platform's class: ends an evaluation in save mode once the save is applied.
package com.torneno.core.expr;

public class SaveCompleted extends RuntimeException {
  public SaveCompleted() {
    super(null, null, false, false);
  }

  /** Ends the save evaluation in progress. */
  public static void signal() {
    throw new SaveCompleted();
  }
}
