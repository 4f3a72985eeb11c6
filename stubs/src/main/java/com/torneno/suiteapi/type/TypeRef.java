// Stand-in for the platform's class: a reference to a data type by its id.
package com.torneno.suiteapi.type;

public class TypeRef {
  private final Long id;

  public TypeRef(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
