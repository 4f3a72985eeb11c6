// Stand-in for the platform's class: finds the variables an expression reads.
package com.torneno.core.expr;

import java.util.LinkedHashSet;
import java.util.Set;

public final class LexDependencyAnalyzer {
  private final Set<Id> variables;

  private LexDependencyAnalyzer(Set<Id> variables) {
    this.variables = variables;
  }

  /**
   * The references of the expression that the known bindings do not hold. A name is a reference
   * unless it is a number, {@code true}, {@code false} or {@code null}, a function called (followed
   * by {@code (}) or a keyword (followed by {@code :}).
   */
  public static LexDependencyAnalyzer determineDependenciesForEvalWithContext(Lex lex, Set<Id> knownBindings) {
    Set<Id> variables = new LinkedHashSet<>();
    TokenCollection tokens = lex.getTokens();
    for (int i = 0; i < tokens.size(); i++) {
      TokenText token = tokens.get(i);
      String text = token.toString();
      if (token.getType() != TokenText.TokenTextType.OTHER || !isName(text)
          || text.matches("(?i)true|false|null")) {
        continue;
      }
      int next = i + 1;
      while (next < tokens.size() && tokens.get(next).getType() == TokenText.TokenTextType.WHITESPACE) {
        next++;
      }
      TokenText following = next < tokens.size() ? tokens.get(next) : null;
      boolean callOrKeyword = following != null
          && (following.toString().equals("(") || following.getType() == TokenText.TokenTextType.ASSIGNMENT);
      Id id = Id.parse(text);
      if (!callOrKeyword && !knownBindings.contains(id)) {
        variables.add(id);
      }
    }
    return new LexDependencyAnalyzer(variables);
  }

  private static boolean isName(String text) {
    return !text.isEmpty() && (Character.isLetter(text.charAt(0)) || text.charAt(0) == '_');
  }

  public Set<Id> getVariables() {
    return variables;
  }
}
