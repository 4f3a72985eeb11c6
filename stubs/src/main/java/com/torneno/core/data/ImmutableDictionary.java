// Stand-in for the platform's class: an immutable map of values by key.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ImmutableDictionary extends AbstractMap<String, Value> implements Serializable {
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(new String[0], new Value[0]);

  private final Map<String, Value> entries;

  public ImmutableDictionary(String[] keys, Value[] values) {
    Map<String, Value> m = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      m.put(keys[i], values[i]);
    }
    this.entries = Collections.unmodifiableMap(m);
  }

  private ImmutableDictionary(Map<String, Value> entries) {
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  public static Value<ImmutableDictionary> emptyValue() {
    return Type.MAP.valueOf(EMPTY);
  }

  @SuppressWarnings("unchecked")
  public static ImmutableDictionary of(Map<?, ?> map) {
    return new ImmutableDictionary((Map<String, Value>) map);
  }

  /** Key, value, key, value... */
  public static ImmutableDictionary of(Object... keysAndValues) {
    Map<String, Value> m = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      m.put((String) keysAndValues[i], Value.of(keysAndValues[i + 1]));
    }
    return new ImmutableDictionary(m);
  }

  public String[] getKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  public Value get(String key) {
    return entries.get(key);
  }

  public ImmutableDictionary with(String key, Value value) {
    Map<String, Value> m = new LinkedHashMap<>(entries);
    m.put(key, value);
    return new ImmutableDictionary(m);
  }

  @Override
  public Set<Entry<String, Value>> entrySet() {
    return entries.entrySet();
  }
}
