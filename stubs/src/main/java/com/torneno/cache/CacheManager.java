// Stand-in for the platform's class: makes the configured caches, all kept in memory.
package com.torneno.cache;

import com.torneno.cache.sail.StatefulSailCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class CacheManager {
  private static final CacheManager INSTANCE = new CacheManager();

  /**
   * The caches configured with a class of their own; any other key gets a plain cache.
   */
  private static final Map<String, Supplier<Cache>> CONFIGURED = Map.of("uiState", StatefulSailCache::new);

  private final CacheFactory cacheFactory = new CacheFactory();

  private CacheManager() {
  }

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  public CacheFactory getCacheFactory() {
    return cacheFactory;
  }

  /**
   * Makes the cache of a configuration key once; later calls give the same cache.
   */
  public static final class CacheFactory {
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public Cache createCache(String configKey) {
      return caches.computeIfAbsent(configKey, key -> CONFIGURED.getOrDefault(key, Cache::new).get());
    }
  }
}
