// Stand-in for the platform's class: the tokens of an expression, in order.
package com.torneno.core.expr;

import java.util.ArrayList;

/**
 * Whitespace is kept as tokens, so the texts joined give the expression back.
 */
public class TokenCollection extends ArrayList<TokenText> {
  @Override
  public String toString() {
    StringBuilder expression = new StringBuilder();
    for (TokenText token : this) {
      expression.append(token);
    }
    return expression.toString();
  }
}
