// Stand-in for the platform's class: the in-memory cache of UI states on this host.
package com.torneno.cache.sail;

import com.torneno.cache.Cache;

public class StatefulSailCache extends Cache {
  public static final String HOST_ID = "torneno.cache.hostId";
  public static final String MAX_ENTRIES = "torneno.cache.uiState.maxEntries";

  private final String hostId = System.getProperty(HOST_ID, "localhost");
  private final int maxEntries = Integer.getInteger(MAX_ENTRIES, 10000);

  /**
   * The id of this host, which the tokens of its states carry.
   */
  public String getHostId() {
    return hostId;
  }

  /**
   * Only states kept on this host are found; null for another host's.
   */
  public String get(StatefulSailCacheKey key, String serverId) {
    return hostId.equals(serverId) ? (String) get(key) : null;
  }

  /**
   * A new key is refused once the cache holds its maximum number of entries.
   */
  @Override
  public void put(Object key, Object value) {
    if (!entries.containsKey(key) && entries.size() >= maxEntries) {
      throw new CacheFullException("The UI state cache holds its maximum of " + maxEntries + " entries");
    }
    super.put(key, value);
  }

  public void purge(StatefulSailCacheKey key) {
    entries.remove(key);
  }
}
