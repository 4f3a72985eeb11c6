// Stand-in for the platform's class: the server's report that a save failed at a place of the expression.
package com.torneno.process.expression;

import com.torneno.core.expr.EvalPath;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

public class SaveOperatorRuntimeException extends com.torneno.core.expr.exceptions.SaveOperatorRuntimeException {
  private SaveOperatorRuntimeException(AppianRuntimeException cause) {
    super(cause, true);
  }

  /**
   * The stand-in keeps no evaluation paths, so the failure is reported by its cause alone.
   */
  public static SaveOperatorRuntimeException createSaveOperatorException(AppianRuntimeException cause, EvalPath evalPath) {
    return new SaveOperatorRuntimeException(cause);
  }
}
