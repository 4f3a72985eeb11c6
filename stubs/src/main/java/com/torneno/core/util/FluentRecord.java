// Stand-in for the platform's class: builds a record of a record type.
package com.torneno.core.util;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FluentRecord {
  private final Type<Record> type;
  private final Map<String, Value<?>> fields = new LinkedHashMap<>();

  private FluentRecord(Type<Record> type) {
    this.type = type;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static FluentRecord create(Type type) {
    return new FluentRecord(type);
  }

  public FluentRecord put(String field, Value<?> value) {
    fields.put(field, value);
    return this;
  }

  /** A plain Java value is typed by its class. */
  public FluentRecord put(String field, Object value) {
    return put(field, value instanceof Record ? ((Record) value).getType().valueOf((Record) value) : Value.of(value));
  }

  public Record toRecord() {
    return new Record(type, fields);
  }

  public Value<Record> toValue() {
    return type.valueOf(toRecord());
  }
}
