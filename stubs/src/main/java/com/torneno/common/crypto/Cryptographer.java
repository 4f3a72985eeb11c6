// Stand-in for the platform's class: encrypts text with AES-GCM under one key, as Base64 text.
package com.torneno.common.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Cryptographer {
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The keys the platform keeps, one for each use.
   */
  public enum KeyAlias {
    BINDINGS
  }

  private final SecretKey key;

  public Cryptographer(SecretKey key) {
    this.key = key;
  }

  /**
   * Each call draws a fresh IV, which leads the encrypted bytes.
   */
  public String encrypt(String text, boolean urlSafe) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] out = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
    return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(out);
  }

  /**
   * Fails when the text was not encrypted under this key or was altered.
   */
  public String decrypt(String encryptedText, boolean urlSafe) throws GeneralSecurityException {
    byte[] in = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(encryptedText);
    if (in.length < IV_LENGTH) {
      throw new GeneralSecurityException("Encrypted text too short");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
    return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
  }
}
