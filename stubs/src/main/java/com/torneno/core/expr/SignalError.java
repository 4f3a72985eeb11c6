// Stand-in for the platform's class: an error raised while signals propagate.
package com.torneno.core.expr;

public class SignalError extends RuntimeException {
  public SignalError(String message) {
    super(message);
  }
}
