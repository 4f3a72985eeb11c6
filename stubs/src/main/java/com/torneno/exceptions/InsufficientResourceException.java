// Stand-in for the platform's class: an evaluation stopped for lack of memory or another resource.
package com.torneno.exceptions;

public class InsufficientResourceException extends RuntimeException {
  public InsufficientResourceException(String message) {
    super(message);
  }
}
