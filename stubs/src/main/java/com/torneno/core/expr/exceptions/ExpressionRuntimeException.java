// Stand-in for the platform's class: an unchecked failure while evaluating an expression.
package com.torneno.core.expr.exceptions;

import com.torneno.core.evaluationstatus.ESMemorySnapshot;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ExpressionRuntimeException extends AppianRuntimeException {
  private ESMemorySnapshot evaluationStatusSnapshot;

  public ExpressionRuntimeException(String message) {
    super(message, null);
  }

  public ExpressionRuntimeException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public ExpressionRuntimeException(ErrorCode errorCode, Object... errorArgs) {
    super(errorCode, errorArgs);
  }

  public ExpressionRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorArgs) {
    super(cause, errorCode, errorArgs);
  }

  /**
   * Attaches the memory snapshot of the evaluation that failed and returns this exception.
   */
  public ExpressionRuntimeException withEvaluationStatusSnapshot(ESMemorySnapshot snapshot) {
    this.evaluationStatusSnapshot = snapshot;
    return this;
  }
}
