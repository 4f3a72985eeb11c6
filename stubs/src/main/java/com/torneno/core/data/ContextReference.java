// Stand-in for the platform's class: a reference to a value held in a context's storage.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public class ContextReference implements Serializable {
  private final Referable referable;

  public ContextReference(Referable referable) {
    this.referable = referable;
  }

  public Referable getReferable() {
    return referable;
  }

  @SuppressWarnings("rawtypes")
  public Value dereference() {
    return referable.getValue();
  }

  public void setValue(Value<?> value) {
    referable.setValue(value);
  }
}
