// Stand-in for the platform's class: the kinds of timer that refresh a UI.
package com.torneno.core.expr.tree;

public enum TimerInterval {
  ASYNC_TIMER("asyncTimer");

  private final String name;

  TimerInterval(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
