// Stand-in for the platform's class: told of each save that an evaluation applies.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

public interface LocalSideEffectListener {
  /** The value to save for the side effect. */
  Value<?> onSave(LocalSideEffect localSideEffect);

  void onSaveRequest(SaveRequestEvent saveRequestEvent) throws SaveCompleted;
}
