// Stand-in for the platform's class: the error a save failure reports as is, without a wrapper message.
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UnwrappedExpressionExceptionDelegate extends AppianRuntimeException {
  public UnwrappedExpressionExceptionDelegate(ErrorCode errorCode, Object... errorArgs) {
    super(errorCode, errorArgs);
  }
}
