// Stand-in for the platform's class: holds the results of asynchronous evaluations by their tokens.
package com.torneno.core.expr.async;

import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache: an asynchronous evaluation puts its result under its completion token when
 * it finishes.
 */
public class AsyncVariableResultsCacheService {
  private final Map<String, Value<?>> results = new ConcurrentHashMap<>();

  public void putResult(String completionToken, Value<?> result) {
    results.put(completionToken, result);
  }

  /** Whether any of the tokens has its result. */
  public boolean anyEvaluationsFinished(String[] completionTokens) {
    for (String token : completionTokens) {
      if (results.containsKey(token)) {
        return true;
      }
    }
    return false;
  }
}
