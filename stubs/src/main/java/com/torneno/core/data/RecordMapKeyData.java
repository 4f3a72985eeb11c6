// Stand-in for the platform's class: a key of a record map, a field or a relationship, known by its uuid.
package com.torneno.core.data;

public abstract class RecordMapKeyData {
  private final String uuid;

  protected RecordMapKeyData(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
