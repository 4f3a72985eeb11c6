// Stand-in for the platform's class: the server's unchecked failure while evaluating an expression.
package com.torneno.process.expression;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ExpressionRuntimeException extends com.torneno.core.expr.exceptions.ExpressionRuntimeException {
  public ExpressionRuntimeException(String message) {
    super(message);
  }

  public ExpressionRuntimeException(Throwable cause) {
    super(cause);
  }

  public ExpressionRuntimeException(ErrorCode errorCode, Object... errorArgs) {
    super(errorCode, errorArgs);
  }

  public ExpressionRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorArgs) {
    super(cause, errorCode, errorArgs);
  }
}
