// Stand-in for the platform's class: a record value, its fields read by name.
package com.torneno.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record {
  private final Map<String, Object> fields;

  public Record(Map<String, ?> fields) {
    this.fields = new LinkedHashMap<>(fields);
  }

  /**
   * Null for a field the record does not have.
   */
  public Object get(String fieldName) {
    return fields.get(fieldName);
  }
}
