// Stand-in for the platform's class: a dictionary of values by key.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Dictionary implements Serializable {
  private final Map<String, Object> entries = new LinkedHashMap<>();

  public Dictionary(String[] keys, Object[] values) {
    for (int i = 0; i < keys.length; i++) {
      entries.put(keys[i], values[i]);
    }
  }

  public Dictionary(Map<String, ?> entries) {
    this.entries.putAll(entries);
  }

  public static Value<Dictionary> empty() {
    return Type.DICTIONARY.valueOf(new Dictionary(new String[0], new Object[0]));
  }

  public boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  /** The entry as it is held: a value, or plain storage. */
  public Object get(String key) {
    return entries.get(key);
  }

  /** The storage of the entry. */
  public Object getAtKey(String key) {
    Object v = entries.get(key);
    return v instanceof Value ? ((Value<?>) v).getRuntimeValue().getValue() : v;
  }

  public Dictionary with(String key, Object value) {
    Dictionary copy = new Dictionary(entries);
    copy.entries.put(key, value);
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Dictionary && ((Dictionary) o).entries.equals(entries);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(entries);
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
