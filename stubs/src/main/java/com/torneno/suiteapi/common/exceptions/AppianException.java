// Stand-in for the platform's class: a checked error that carries an error code and its arguments.
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
  final ErrorCode errorCode;
  final Object[] errorArgs;

  public AppianException(ErrorCode errorCode, Object... errorArgs) {
    this(null, errorCode, errorArgs);
  }

  public AppianException(Throwable cause, ErrorCode errorCode, Object... errorArgs) {
    super(errorCode == null ? null : errorCode.message(errorArgs), cause);
    this.errorCode = errorCode;
    this.errorArgs = errorArgs;
  }
}
