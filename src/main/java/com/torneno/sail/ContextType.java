/*
 * Lists the kinds of UI context. Each kind has a lowercase key used in serialized form, a cached
 * string Value of that key, and a stateful flag that is true only for stateful and large_stateful.
 * of() maps a key back to its kind by scanning every constant. For an unknown key it throws, with
 * the input cut to 1000 characters and line breaks removed in the message.
 */
package com.torneno.sail;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.regex.Pattern;

public enum ContextType {
  STATEFUL("stateful", true),
  LARGE_STATEFUL("large_stateful", true),
  STATELESS("stateless", false),
  DYNAMIC_OFFLINE_STATELESS("dynamic_offline_stateless", false),
  DYNAMIC_OFFLINE_IN_MEMORY("dynamic_offline_in_memory", false),
  LEGACY_STATELESS("legacy_stateless", false),
  STATELESS_OFFLINE_IN_MEMORY("stateless_offline_in_memory", false);

  private final String key;
  private final Value<String> stringValue;
  private final boolean isStateful;

  ContextType(String key, boolean isStateful) {
    this.key = key;
    this.stringValue = Type.STRING.valueOf(key);
    this.isStateful = isStateful;
  }

  @Override
  public String toString() {
    return key;
  }

  public Value<String> toStringValue() {
    return stringValue;
  }

  public boolean isStateful() {
    return isStateful;
  }

  /**
   * The match is exact and case sensitive; a null key matches nothing and throws with "null" in
   * the message.
   */
  static ContextType of(String key) {
    for (ContextType ct : values()) {
      if (ct.key.equals(key)) {
        return ct;
      }
    }
    throw new IllegalArgumentException("Invalid Context Type: " + sanitizeCRLF(truncate(key)));
  }  

  /**
   * Matches any line break via \R, plus the URL-encoded CR and LF sequences in either case.
   */
  private static final Pattern CRLF_PATTERN = Pattern.compile("\\R|%0d|%0a", Pattern.CASE_INSENSITIVE);
  private static final int MAX_INPUT_LENGTH = 1000;

  /**
   * A 1500-character key becomes its first 1000 characters plus "-TRUNCATED", and sanitizing then
   * runs on that shortened text.
   */
  private static String truncate (String input) {
    if (input != null && input.length() > MAX_INPUT_LENGTH) {
      return input.substring(0, MAX_INPUT_LENGTH) + "-TRUNCATED";
    }
    return input;
  }

  // need to avoid logging any CRLF in the user input
  private static String sanitizeCRLF(String input) {
    if (input == null) {
      return null;
    }
    String sanitized = CRLF_PATTERN.matcher(input).replaceAll("");
    return sanitized.trim();
  }
}
