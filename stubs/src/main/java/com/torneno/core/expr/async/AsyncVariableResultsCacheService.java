// Stand-in for the platform's class: holds the results of asynchronous evaluations by their tokens.
package com.torneno.core.expr.async;

public class AsyncVariableResultsCacheService {
  /**
   * The stand-in engine runs no asynchronous evaluations, so no token has a result.
   */
  public boolean anyEvaluationsFinished(String[] completionTokens) {
    return false;
  }
}
