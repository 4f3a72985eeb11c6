// Stand-in for the platform's class: builds a dictionary.
package com.torneno.core.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FluentDictionary {
  private final Map<String, Object> entries = new LinkedHashMap<>();

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  public FluentDictionary put(String key, Value<?> value) {
    entries.put(key, value);
    return this;
  }

  public Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(new Dictionary(entries));
  }
}
