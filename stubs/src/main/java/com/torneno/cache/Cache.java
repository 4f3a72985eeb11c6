// Stand-in for the platform's class: a cache kept in memory.
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
  protected final Map<Object, Object> entries = new ConcurrentHashMap<>();

  /**
   * Null when nothing is kept under the key.
   */
  public Object get(Object key) {
    return entries.get(key);
  }

  public void put(Object key, Object value) {
    entries.put(key, value);
  }

  public void clear() {
    entries.clear();
  }
}
