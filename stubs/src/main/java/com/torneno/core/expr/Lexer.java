// Stand-in for the platform's class: splits an expression into tokens.
package com.torneno.core.expr;

public final class Lexer {
  private Lexer() {
  }

  /**
   * The tokens of the expression, as {@link Lex} splits it; with {@code dropWhitespace} the runs
   * of whitespace are left out.
   *
   * @throws LexException if a string literal is not closed
   */
  public static Lex lex(String expression, boolean dropWhitespace) throws LexException {
    Lex lex;
    try {
      lex = new Lex(expression);
    } catch (IllegalArgumentException e) {
      throw new LexException(e.getMessage(), e);
    }
    if (dropWhitespace) {
      lex.getTokens().removeIf(token -> token.getType() == TokenText.TokenTextType.WHITESPACE);
    }
    return lex;
  }
}
