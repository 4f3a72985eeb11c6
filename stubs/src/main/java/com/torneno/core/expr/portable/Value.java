// Stand-in for the platform's class: a value with its type.
package com.torneno.core.expr.portable;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Value<T> implements Serializable, Cloneable {
  public static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
  public static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public static Value<Integer> valueOf(boolean b) {
    return b ? TRUE : FALSE;
  }

  /** The value of a plain Java object, typed by its class. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value<?> of(Object o) {
    if (o == null) {
      return Type.NULL.nullValue();
    } else if (o instanceof Value) {
      return (Value<?>) o;
    } else if (o instanceof String) {
      return Type.STRING.valueOf((String) o);
    } else if (o instanceof Boolean) {
      return valueOf((Boolean) o);
    } else if (o instanceof Integer || o instanceof Long || o instanceof Short) {
      return Type.INTEGER.valueOf(((Number) o).intValue());
    } else if (o instanceof Number) {
      return Type.DOUBLE.valueOf(((Number) o).doubleValue());
    } else if (o instanceof Variant) {
      return Type.VARIANT.valueOf((Variant) o);
    } else if (o instanceof Dictionary) {
      return Type.DICTIONARY.valueOf((Dictionary) o);
    } else if (o instanceof ImmutableDictionary) {
      return Type.MAP.valueOf((ImmutableDictionary) o);
    } else if (o instanceof Record) {
      return new Value(((Record) o).getType(), o);
    } else if (o instanceof String[]) {
      return Type.LIST_OF_STRING.valueOf((String[]) o);
    } else if (o instanceof Object[]) {
      Object[] items = (Object[]) o;
      Variant[] variants = new Variant[items.length];
      for (int i = 0; i < items.length; i++) {
        variants[i] = items[i] instanceof Variant ? (Variant) items[i] : new Variant(of(items[i]));
      }
      return Type.LIST_OF_VARIANT.valueOf(variants);
    }
    return Type.DEFERRED.valueOf(o);
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public Long getLongType() {
    return type.getTypeId();
  }

  /** A variant's inner value, else this value. */
  @SuppressWarnings("rawtypes")
  public Value getRuntimeValue() {
    return value instanceof Variant ? ((Variant) value).getRuntimeValue() : this;
  }

  /** Fixes the value a signal holds after propagation; a plain value is already fixed. */
  public Value<T> snapshot(com.torneno.core.expr.EvalPath evalPath, com.torneno.core.expr.AppianScriptContext context) {
    return this;
  }

  public Value<T> dereferenceNoNullCast() {
    return this;
  }

  public Value<T> dereference() {
    return this;
  }

  public boolean isNull() {
    return value == null;
  }

  public static boolean isNull(Value<?> v) {
    return v == null || v.getRuntimeValue().isNull();
  }

  public boolean booleanValue() {
    Object v = getRuntimeValue().getValue();
    if (v instanceof Number) {
      return ((Number) v).intValue() != 0;
    }
    return v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(v.toString());
  }

  public int intValue() {
    Object v = getRuntimeValue().getValue();
    return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
  }

  public long longValue() {
    Object v = getRuntimeValue().getValue();
    return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
  }

  public TypedValue toTypedValue() {
    return API.valueToTypedValue(this);
  }

  /** Returns a copy of this record (or map) value with the field at the path set to a new value. */
  @SuppressWarnings("unchecked")
  public Value<T> update(Session session, Value<?> newValue, Value<?>[] path) {
    String key = (String) path[0].getValue();
    Value<?> inner = newValue;
    if (path.length > 1) {
      Value<?> current = select(key);
      inner = (current == null ? Type.MAP.valueOf(ImmutableDictionary.empty()) : current)
          .update(session, newValue, Arrays.copyOfRange(path, 1, path.length));
    }
    if (value instanceof Record) {
      return new Value<>(type, (T) ((Record) value).with(key, inner));
    } else if (value instanceof Dictionary) {
      return new Value<>(type, (T) ((Dictionary) value).with(key, inner));
    }
    ImmutableDictionary map = value instanceof ImmutableDictionary ? (ImmutableDictionary) value : ImmutableDictionary.empty();
    return new Value<>((Type<T>) Type.MAP, (T) map.with(key, inner));
  }

  /** The field of a record, dictionary or map value, or null. */
  public Value<?> select(String key) {
    Object v = getRuntimeValue().getValue();
    if (v instanceof Record) {
      return ((Record) v).getValue(key);
    } else if (v instanceof Dictionary) {
      return (Value<?>) ((Dictionary) v).get(key);
    } else if (v instanceof ImmutableDictionary) {
      return ((ImmutableDictionary) v).get(key);
    }
    return null;
  }

  @Override
  public Value<T> clone() {
    return new Value<>(type, value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Value && ((Value<?>) o).type == type && Objects.deepEquals(value, ((Value<?>) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type.getTypeId(), value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : value);
  }

  @Override
  public String toString() {
    if (value instanceof Object[]) {
      return Arrays.deepToString((Object[]) value);
    }
    return type == Type.BOOLEAN && value != null ? String.valueOf(booleanValue()) : String.valueOf(value);
  }
}
