// Stand-in for the platform's class: gives the cryptographer of a key, the key taken from a setting.
package com.torneno.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class KeyStoreConfig {
  /**
   * The system property holding the secret of a key: this prefix, then the alias in lower case,
   * e.g. {@code torneno.crypto.key.bindings}.
   */
  public static final String KEY_SETTING_PREFIX = "torneno.crypto.key.";
  private static final String DEFAULT_SECRET = "stand-in secret; set the system property to replace it";

  /**
   * The AES key is the SHA-256 digest of the setting's secret.
   */
  public Cryptographer getCryptographer(Cryptographer.KeyAlias alias) {
    String secret = System.getProperty(KEY_SETTING_PREFIX + alias.name().toLowerCase(Locale.ROOT), DEFAULT_SECRET);
    try {
      byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
      return new Cryptographer(new SecretKeySpec(key, "AES"));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
