// Stand-in for the platform's class: one save of a new value into a binding.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

public class LocalSideEffect {
  private final String sourceId;
  private final Id topLevelBindingId;
  private final Value<?> newValue;
  private final AppianScriptContext localContext;

  /**
   * The old value is accepted but dropped, so this stub offers no way to read it back.
   */
  public LocalSideEffect(String sourceId, Id topLevelBindingId, Value<?> oldValue, Value<?> newValue,
      AppianScriptContext localContext) {
    this.sourceId = sourceId;
    this.topLevelBindingId = topLevelBindingId;
    this.newValue = newValue;
    this.localContext = localContext;
  }

  public String getSourceId() {
    return sourceId;
  }

  public Id getTopLevelBindingId() {
    return topLevelBindingId;
  }

  public Value<?> getNewValue() {
    return newValue;
  }

  public AppianScriptContext getLocalContext() {
    return localContext;
  }
}
