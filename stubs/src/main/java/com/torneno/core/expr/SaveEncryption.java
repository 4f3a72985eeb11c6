// Stand-in for the platform's class: encrypts a save target for the client and reads it back on the server.
package com.torneno.core.expr;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SaveEncryption {
  private SaveEncryption() {
  }

  /** The save target (such as {@code ac!name}) encrypted with a key made from the salt. */
  public static String prepareSaveForClient(String target, String salt) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
        crypt(Cipher.ENCRYPT_MODE, salt, target.getBytes(StandardCharsets.UTF_8)));
  }

  public static String prepareSaveForClient(Id target, String salt) {
    return prepareSaveForClient(target.toString(), salt);
  }

  /** The save target that {@link #prepareSaveForClient} encrypted with the same salt. */
  public static String prepareSaveForServer(String saveInto, String salt) {
    return new String(crypt(Cipher.DECRYPT_MODE, salt, Base64.getUrlDecoder().decode(saveInto)), StandardCharsets.UTF_8);
  }

  private static byte[] crypt(int mode, String salt, byte[] input) {
    try {
      byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(String.valueOf(salt).getBytes(StandardCharsets.UTF_8)), 16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(key, "AES"));
      return cipher.doFinal(input);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalArgumentException("The save target cannot be read with this salt", e);
    }
  }
}
