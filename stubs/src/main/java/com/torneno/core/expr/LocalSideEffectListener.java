// Stand-in for the platform's class: told of each save that an evaluation applies.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

public interface LocalSideEffectListener {
  Value<?> onSave(LocalSideEffect localSideEffect, boolean currentSaveRequestNotNull, SaveRequest saveRequest);

  /** The value to save; by default the new value as it is. */
  default Value<?> onSave(LocalSideEffect localSideEffect) {
    return localSideEffect.getNewValue();
  }

  void onSaveRequest(SaveRequestEvent saveRequestEvent) throws SaveCompleted;
}
