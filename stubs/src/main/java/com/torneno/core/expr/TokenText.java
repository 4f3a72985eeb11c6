// Stand-in for the platform's class: one token of an expression with its text.
package com.torneno.core.expr;

/**
 * The token is a {@link Lex.Token} for punctuation the lexer names, the content of a string
 * literal, or else the text itself.
 */
public class TokenText {
  private final Object token;
  private final String text;

  public TokenText(Object token, String text) {
    this.token = token;
    this.text = text;
  }

  public Object getToken() {
    return token;
  }

  /**
   * A token standing for the replaced texts (here this token and the one before it), written as
   * {@code text}.
   */
  public TokenText substitute(String token, String replacedPrefix, String text, String replacedText) {
    return new TokenText(token, text);
  }

  @Override
  public String toString() {
    return text;
  }
}
