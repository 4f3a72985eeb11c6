// Stand-in for the platform's class: conversions between typed values and values.
package com.torneno.core;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class API {
  private API() {
  }

  /**
   * A typed value as a value: nested typed values become variants, and the field array of a record
   * type with declared fields becomes its record.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value typedValueToValue(TypedValue tv) {
    if (tv == null) {
      return null;
    }
    Type type = Type.getType(tv.getInstanceType());
    Object v = tv.getValue();
    if (type == null) {
      return Value.of(v);
    }
    if (v instanceof TypedValue) {
      return type == Type.VARIANT ? Type.VARIANT.valueOf(new Variant(typedValueToValue((TypedValue) v)))
          : typedValueToValue((TypedValue) v);
    }
    if (type == Type.LIST_OF_VARIANT && v instanceof Object[]) {
      Object[] items = (Object[]) v;
      Variant[] variants = new Variant[items.length];
      for (int i = 0; i < items.length; i++) {
        variants[i] = new Variant(items[i] instanceof TypedValue ? typedValueToValue((TypedValue) items[i]) : Value.of(items[i]));
      }
      return Type.LIST_OF_VARIANT.valueOf(variants);
    }
    if (type.isRecordType() && v instanceof Object[] && !type.keys().isEmpty()) {
      Object[] fields = (Object[]) v;
      List<String> keys = type.keys();
      Map<String, Value<?>> recordFields = new LinkedHashMap<>();
      for (int i = 0; i < keys.size() && i < fields.length; i++) {
        if (fields[i] != null) {
          recordFields.put(keys.get(i), fields[i] instanceof TypedValue ? typedValueToValue((TypedValue) fields[i]) : Value.of(fields[i]));
        }
      }
      return type.valueOf(new Record(type, recordFields));
    }
    return type.valueOf(v);
  }

  public static Value typedValueToValue(PortableTypedValue tv) {
    return typedValueToValue((TypedValue) tv);
  }

  /**
   * A value as a typed value: variants become nested typed values, and a record of a type with
   * declared fields becomes the typed values of its fields in the type's order, as a server's
   * typed values hold records.
   */
  public static TypedValue valueToTypedValue(Value<?> value) {
    if (value == null) {
      return null;
    }
    Object v = value.getValue();
    if (v instanceof Variant) {
      return new TypedValue(value.getLongType(), valueToTypedValue(((Variant) v).getRuntimeValue()));
    }
    if (v instanceof Variant[]) {
      Variant[] items = (Variant[]) v;
      Object[] out = new Object[items.length];
      for (int i = 0; i < items.length; i++) {
        out[i] = valueToTypedValue(items[i].getRuntimeValue());
      }
      return new TypedValue(value.getLongType(), out);
    }
    if (v instanceof Record && !((Record) v).getType().keys().isEmpty()) {
      List<String> keys = ((Record) v).getType().keys();
      Object[] fields = new Object[keys.size()];
      for (int i = 0; i < fields.length; i++) {
        Value<?> field = ((Record) v).getValue(keys.get(i));
        fields[i] = field == null ? null : valueToTypedValue(field);
      }
      return new TypedValue(value.getLongType(), fields);
    }
    return new TypedValue(value.getLongType(), v);
  }
}
