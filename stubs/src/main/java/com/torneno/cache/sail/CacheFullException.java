// Stand-in for the platform's class: the cache of UI states holds as many entries as it may.
package com.torneno.cache.sail;

public class CacheFullException extends RuntimeException {
  public CacheFullException(String message) {
    super(message);
  }
}
