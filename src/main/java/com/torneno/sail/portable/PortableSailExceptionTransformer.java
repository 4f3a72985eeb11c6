package com.torneno.sail.portable;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.contracts.SailExceptionTransformer;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.Locale;

public class PortableSailExceptionTransformer implements SailExceptionTransformer {
  @Override
  public AppianRuntimeException createLocalizedObfuscatedException(ExpressionRuntimeException ere, Locale locale) {
    // The expression exception is returned unchanged, with its original message.
    return ere;
  }

  @Override
  public AppianRuntimeException localizeException(AppianException cause, Locale locale) {
    // Wraps the checked exception as the cause so it can be thrown unchecked.
    return new AppianRuntimeException(cause);
  }
}
