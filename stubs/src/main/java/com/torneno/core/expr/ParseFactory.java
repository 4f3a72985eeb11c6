// Stand-in for the platform's class: parses expression text into a tree; reads the partial-evaluation settings.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.Call;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.ListTree;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.Variable;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the syntax the UI code writes: string ({@code "a""b"}), number, {@code true}/{@code false}/
 * {@code null} literals, lists {@code {a, b}}, references {@code domain!name} and calls
 * {@code domain!name(positional, key: value)}.
 */
public final class ParseFactory {
  private final String text;
  private int at;

  private ParseFactory(String text) {
    this.text = text;
  }

  public static Parse create(Expression expression, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    return create(expression.getDisplayExpression());
  }

  public static Parse create(Lex lex) throws ScriptException {
    return create(lex.getExpression());
  }

  public static Parse create(String expression) throws ScriptException {
    ParseFactory parser = new ParseFactory(expression);
    Tree tree = parser.expression();
    parser.skipSpace();
    if (parser.at < expression.length()) {
      throw parser.error("Unexpected text");
    }
    return new Parse(Expression.fromDisplayForm(expression), tree);
  }

  /** The partial-evaluation mode: the setting {@code torneno.sail.partialEvaluationMode}, OFF by default. */
  public static FeatureToggleConfiguration.PartialEvaluationMode getPartialEvaluationMode() {
    return FeatureToggleConfiguration.PartialEvaluationMode.valueOf(
        System.getProperty("torneno.sail.partialEvaluationMode", "OFF"));
  }

  /** The share of memory partial evaluation may use: the setting {@code torneno.sail.partialEvaluationMemoryProportion}. */
  public static Double getPartialEvaluationMaximumMemoryProportion() {
    return Double.valueOf(System.getProperty("torneno.sail.partialEvaluationMemoryProportion", "0.5"));
  }

  private Tree expression() throws ScriptException {
    skipSpace();
    if (at >= text.length()) {
      throw error("Expression expected");
    }
    char c = text.charAt(at);
    if (c == '"') {
      return new Literal(Type.STRING.valueOf(string()));
    }
    if (c == '{') {
      at++;
      return new ListTree(arguments('}', null));
    }
    if (Character.isDigit(c) || c == '-' || c == '.') {
      int start = at++;
      while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) {
        at++;
      }
      String number = text.substring(start, at);
      return new Literal(number.contains(".") ? Type.DOUBLE.valueOf(Double.valueOf(number))
          : Type.INTEGER.valueOf(Integer.valueOf(number)));
    }
    String name = name();
    if (name.isEmpty()) {
      throw error("Unexpected character '" + c + "'");
    }
    skipSpace();
    if (at < text.length() && text.charAt(at) == '(') {
      at++;
      List<String> keywords = new ArrayList<>();
      List<Tree> args = arguments(')', keywords);
      Id function = Id.parse(name);
      return function.isDomain(Domain.RULE) ? new FreeformRule(function, keywords.toArray(new String[0]), args)
          : new Call(function, keywords.toArray(new String[0]), args);
    }
    switch (name.toLowerCase()) {
      case "true":
        return new Literal(Type.getBooleanValue(true));
      case "false":
        return new Literal(Type.getBooleanValue(false));
      case "null":
        return new Literal(Type.NULL.nullValue());
      default:
        return new Variable(Id.parse(name));
    }
  }

  /** Arguments up to the closing character; a keyword (name followed by a colon) is collected when allowed. */
  private List<Tree> arguments(char close, List<String> keywords) throws ScriptException {
    List<Tree> args = new ArrayList<>();
    skipSpace();
    if (at < text.length() && text.charAt(at) == close) {
      at++;
      return args;
    }
    while (true) {
      String keyword = null;
      if (keywords != null) {
        int mark = at;
        skipSpace();
        String name = name();
        skipSpace();
        if (!name.isEmpty() && at < text.length() && text.charAt(at) == ':') {
          at++;
          keyword = name;
        } else {
          at = mark;
        }
        keywords.add(keyword);
      }
      args.add(expression());
      skipSpace();
      if (at >= text.length()) {
        throw error("'" + close + "' expected");
      }
      char c = text.charAt(at++);
      if (c == close) {
        return args;
      }
      if (c != ',') {
        throw error("',' or '" + close + "' expected");
      }
    }
  }

  private String string() throws ScriptException {
    StringBuilder s = new StringBuilder();
    at++;
    while (true) {
      if (at >= text.length()) {
        throw error("Unclosed text");
      }
      char c = text.charAt(at++);
      if (c != '"') {
        s.append(c);
      } else if (at < text.length() && text.charAt(at) == '"') {
        s.append('"');
        at++;
      } else {
        return s.toString();
      }
    }
  }

  private String name() {
    int start = at;
    while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_!.".indexOf(text.charAt(at)) >= 0)) {
      at++;
    }
    return text.substring(start, at);
  }

  private void skipSpace() {
    while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
      at++;
    }
  }

  private ScriptException error(String message) {
    return new ScriptException(message + " at " + at + " in: " + text);
  }
}
