// Stand-in for the platform's class: an unchecked error that carries an error code and its arguments.
package com.torneno.suiteapi.common.exceptions;

public class AppianRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;
  private final Object[] errorArgs;

  /**
   * Wraps a checked error, keeping its code and arguments.
   */
  public AppianRuntimeException(AppianException cause) {
    this(cause, cause.errorCode, cause.errorArgs);
  }

  public AppianRuntimeException(ErrorCode errorCode, Object... errorArgs) {
    this(null, errorCode, errorArgs);
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorArgs) {
    super(errorCode == null ? null : errorCode.message(errorArgs), cause);
    this.errorCode = errorCode;
    this.errorArgs = errorArgs;
  }

  /**
   * For subclasses whose error has a message but no code.
   */
  protected AppianRuntimeException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = null;
    this.errorArgs = null;
  }

  /**
   * The same error as a checked one, with this exception as its cause.
   */
  public AppianException toAppianException() {
    return new AppianException(this, errorCode, errorArgs);
  }
}
