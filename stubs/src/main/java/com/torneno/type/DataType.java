// Stand-in for the platform's class: a data type known by its id.
package com.torneno.type;

public class DataType {
  private final Long id;

  public DataType(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
