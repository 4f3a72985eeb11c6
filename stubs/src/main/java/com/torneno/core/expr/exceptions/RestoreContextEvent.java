// Stand-in for the platform's class: a save that ends by restoring an earlier serialized state.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.SaveCompleted;

public class RestoreContextEvent extends SaveCompleted {
  private final Object serializedBindings;

  public RestoreContextEvent(Object serializedBindings) {
    this.serializedBindings = serializedBindings;
  }

  public Object getSerializedBindings() {
    return serializedBindings;
  }
}
