package com.torneno.sail;

/**
 * Lightweight exception without a message, signalling that a value is not a context placeholder.
 */
final class NotContextPlaceholderException extends RuntimeException {
  /**
   * A fixed serial version keeps the serialized form stable.
   */
  private static final long serialVersionUID = 7920052990642615728L;
}
