// Stand-in for the platform's class: an expression that cannot be split into tokens.
package com.torneno.core.expr;

public class LexException extends Exception {
  public LexException(String message, Throwable cause) {
    super(message, cause);
  }
}
