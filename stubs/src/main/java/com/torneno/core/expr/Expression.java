// Stand-in for the platform's class: the text of an expression.
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Objects;

public final class Expression implements Serializable {
  public static final Expression EMPTY = new Expression("");

  private final String text;

  private Expression(String text) {
    this.text = text == null ? "" : text;
  }

  public static Expression fromDisplayForm(String text) {
    return new Expression(text);
  }

  public static Expression fromStoredForm(String text) {
    return new Expression(text);
  }

  public static boolean isNullOrEmpty(Expression expression) {
    return expression == null || expression.text.trim().isEmpty();
  }

  public String getDisplayExpression() {
    return text;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Expression && ((Expression) o).text.equals(text);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(text);
  }

  @Override
  public String toString() {
    return text;
  }
}
