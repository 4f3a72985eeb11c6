// Stand-in for the platform's class: builds a dictionary value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DictionaryBuilder {
  private final Map<String, Object> entries = new LinkedHashMap<>();

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  public DictionaryBuilder put(String key, Value<?> value) {
    entries.put(key, value);
    return this;
  }

  public Value<Dictionary> build() {
    return Type.DICTIONARY.valueOf(new Dictionary(entries));
  }
}
