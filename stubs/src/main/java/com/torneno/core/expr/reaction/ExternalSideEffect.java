// Stand-in for the platform's class: one activation of a reaction: its key, arguments, result and how long it took.
package com.torneno.core.expr.reaction;

import java.util.Arrays;

public class ExternalSideEffect {
  private final String key;
  private final Object[] args;
  private final Object result;

  public ExternalSideEffect(String key, Object[] args, Object result) {
    this.key = key;
    this.args = args;
    this.result = result;
  }

  public String getKey() {
    return key;
  }

  public Object[] getArgs() {
    return args;
  }

  /** The reaction's result; null when it failed. */
  public Object getResult() {
    return result;
  }

  /** How long the activation took; the stand-in does not keep it. */
  public void setTiming(long timing) {
  }

  @Override
  public String toString() {
    return key + Arrays.toString(args) + " -> " + result;
  }
}
