package com.torneno.sail.contracts;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.Locale;

/**
 * Turns the exceptions raised while evaluating a UI into the ones the current environment shows to the user.
 */
public interface SailExceptionTransformer {

  /**
   * @param ere the expression error raised by the evaluation
   * @param locale the locale to show the error in
   * @return the exception to throw in its place
   */
  AppianRuntimeException createLocalizedObfuscatedException(ExpressionRuntimeException ere, Locale locale);

  /**
   * @param cause the exception raised by the evaluation
   * @param locale the locale to show the error in
   * @return the exception to throw in its place
   */
  AppianRuntimeException localizeException(AppianException cause, Locale locale);
}
