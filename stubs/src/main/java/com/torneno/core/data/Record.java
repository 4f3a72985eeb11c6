// Stand-in for the platform's class: a record of a record type, its fields read by name.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Record implements Serializable {
  private final Type<Record> type;
  private final Map<String, Value<?>> fields;

  public Record(Type<Record> type, Map<String, Value<?>> fields) {
    this.type = type;
    this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
  }

  public Type<Record> getType() {
    return type;
  }

  /** The field's value, or null for a field the record does not have. */
  public Value<?> getValue(String field) {
    return fields.get(field);
  }

  /** The field's storage, or null for a field the record does not have. */
  public Object get(String field) {
    Value<?> v = fields.get(field);
    return v == null ? null : v.getValue();
  }

  public Map<String, Value<?>> getFields() {
    return fields;
  }

  public Record with(String field, Value<?> value) {
    Map<String, Value<?>> copy = new LinkedHashMap<>(fields);
    copy.put(field, value);
    return new Record(type, copy);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Record && ((Record) o).type == type && ((Record) o).fields.equals(fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type.getTypeId(), fields);
  }

  @Override
  public String toString() {
    return type.getTypeName() + fields;
  }
}
