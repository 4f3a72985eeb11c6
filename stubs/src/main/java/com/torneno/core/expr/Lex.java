// Stand-in for the platform's class: an expression split into tokens.
package com.torneno.core.expr;

/**
 * Splits into string literals ({@code "a""b"} holds {@code a"b}), {@code #}, runs of name
 * characters (letters, digits, _ and !), runs of whitespace, and single other characters.
 */
public class Lex {
  public enum Token {
    HASH
  }

  private final TokenCollection tokens;
  private String expression;

  /**
   * @throws IllegalArgumentException if a string literal is not closed
   */
  public Lex(String expression) {
    this(new TokenCollection());
    this.expression = expression;
    int length = expression.length();
    int start = 0;
    while (start < length) {
      char c = expression.charAt(start);
      int end = start + 1;
      if (c == '"') {
        StringBuilder content = new StringBuilder();
        while (true) {
          if (end >= length) {
            throw new IllegalArgumentException("Unclosed string literal in: " + expression);
          }
          char next = expression.charAt(end++);
          if (next != '"') {
            content.append(next);
          } else if (end < length && expression.charAt(end) == '"') {
            content.append('"');
            end++;
          } else {
            break;
          }
        }
        tokens.add(new TokenText(content.toString(), expression.substring(start, end)));
        start = end;
        continue;
      }
      if (c == '#') {
        tokens.add(new TokenText(Token.HASH, "#"));
        start = end;
        continue;
      }
      while (end < length && isName(c) && isName(expression.charAt(end))
          || end < length && Character.isWhitespace(c) && Character.isWhitespace(expression.charAt(end))) {
        end++;
      }
      String text = expression.substring(start, end);
      tokens.add(new TokenText(text, text));
      start = end;
    }
  }

  Lex(TokenCollection tokens) {
    this.tokens = tokens;
  }

  /** The text that was split. */
  public String getExpression() {
    return expression;
  }

  public TokenCollection getTokens() {
    return tokens;
  }

  private static boolean isName(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '!';
  }
}
