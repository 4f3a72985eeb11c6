// Stand-in for the platform's class: the UI state settings, read from system properties with their defaults.
package com.torneno.cache.sail;

public class SailConfiguration {
  public static final String COMPRESSED_SERIALIZATION = "torneno.sail.compressedSerialization";

  /**
   * Off unless the system property is "true".
   */
  public boolean isCompressedSerialization() {
    return Boolean.getBoolean(COMPRESSED_SERIALIZATION);
  }
}
