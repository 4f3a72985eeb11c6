/*
 * Turns UI expressions into Parse trees through ParseFactory and reports any failure as an
 * expression syntax error.
 */
package com.torneno.sail;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UiExpressionParser {

  /**
   * Parses the effective expression. On failure, the designer expression, if given, is parsed too;
   * if it also fails, its error is reported instead. The effective expression's error is reported
   * only when the designer expression parses. The designer parse result is never returned.
   */
  public final Parse parse(final Expression designerUiExpression, final Expression effectiveExpression, final ExpressionEnvironment expressionEnvironment) {
    try {
      return parse0(effectiveExpression, expressionEnvironment);
    } catch (Exception e) {
      // For legacy forms, the designerUiExpression will not be the same as the effectiveExpression.
      if (designerUiExpression != null) {
        try {
          // Check to see if parsing the designerUiExpression fails as well. If so, we want to
          // return the designerUiExpression's exception instead.

          parse0(designerUiExpression, expressionEnvironment);
        } catch (Exception ee) {
          // Wraps the cause with its message under EE_SYNTAX_ERROR.
          throw new ExpressionRuntimeException(ee, ErrorCode.EE_SYNTAX_ERROR, ee.getMessage());
        }
      }
      throw new ExpressionRuntimeException(e, ErrorCode.EE_SYNTAX_ERROR, e.getMessage());
    }
  }

  /**
   * Parses only the designer expression, with the same error wrapping.
   */
  public final Parse parse(final Expression designerUiExpression, final ExpressionEnvironment expressionEnvironment) {
    try {
      return parse0(designerUiExpression, expressionEnvironment);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e, ErrorCode.EE_SYNTAX_ERROR, e.getMessage());
    }
  }

  private Parse parse0(final Expression expression, final ExpressionEnvironment expressionEnvironment) throws ScriptException {
    return ParseFactory.create(expression, expressionEnvironment);
  }
}
