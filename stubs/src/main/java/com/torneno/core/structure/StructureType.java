// Stand-in for the platform's class: the type a binding is known to have, without its value.
package com.torneno.core.structure;

import com.torneno.core.expr.portable.Type;

public class StructureType {
  private final Type<?> type;

  public StructureType(Type<?> type) {
    this.type = type;
  }

  public Type<?> getType() {
    return type;
  }
}
