// Stand-in for the platform's class: a data type as the server's type service describes it.
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.Type;

public class Datatype {
  private final Type<?> type;

  public Datatype(Type<?> type) {
    this.type = type;
  }

  public Long getId() {
    return type.getTypeId();
  }

  /** The id of the list of this type. */
  public Long getList() {
    return type.listOf().getTypeId();
  }

  public String getName() {
    return type.getTypeName();
  }

  /** The position of a field of a record type, or -1. */
  public int getInstancePropertyIndex(String name) {
    return type.keys().indexOf(name);
  }
}
