// Stand-in for the platform's class: one token of an expression with its text.
package com.torneno.core.expr;

/**
 * The token is a {@link Lex.Token} for punctuation the lexer names, the content of a string
 * literal, or else the text itself.
 */
public class TokenText {
  /** What a token is, read from its text. */
  public enum TokenTextType {
    STRING, WHITESPACE, ASSIGNMENT, OTHER
  }

  private final Object token;
  private final String text;

  public TokenText(Object token, String text) {
    this.token = token;
    this.text = text;
  }

  public Object getToken() {
    return token;
  }

  public TokenTextType getType() {
    if (text.startsWith("\"")) {
      return TokenTextType.STRING;
    }
    if (!text.isEmpty() && text.trim().isEmpty()) {
      return TokenTextType.WHITESPACE;
    }
    return ":".equals(text) ? TokenTextType.ASSIGNMENT : TokenTextType.OTHER;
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

  /** The text as written, or with {@code quoted} false a string literal's content. */
  public String toString(boolean quoted) {
    return quoted || getType() != TokenTextType.STRING ? text : String.valueOf(token);
  }
}
