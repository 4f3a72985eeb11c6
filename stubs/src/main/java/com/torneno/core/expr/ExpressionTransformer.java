// Stand-in for the platform's class: moves expressions between their stored and retrieved forms.
package com.torneno.core.expr;

import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

/**
 * In the stored form a rule reference is {@code #"uuid"}; in the retrieved form it is
 * {@code domain!name}. References to rules the repository does not hold stay as they are.
 */
public class ExpressionTransformer {
  private final RuleRepository ruleRepository;

  public ExpressionTransformer(RuleRepository ruleRepository) {
    this.ruleRepository = ruleRepository;
  }

  /**
   * Null gives null; an expression that does not lex is returned as given.
   */
  public String toRetrievedForm(String expression, TypeTransformation typeTransformation) {
    if (expression == null) {
      return null;
    }
    TokenCollection tokens;
    try {
      tokens = new Lex(expression).getTokens();
    } catch (IllegalArgumentException e) {
      return expression;
    }
    StringBuilder retrieved = new StringBuilder();
    for (int i = 0; i < tokens.size(); i++) {
      Rule rule = Lex.Token.HASH.equals(tokens.get(i).getToken()) && i + 1 < tokens.size()
          ? ruleRepository.getRuleByUuid(tokens.get(i + 1).getToken().toString())
          : null;
      if (rule != null) {
        retrieved.append(rule.getDomain()).append('!').append(rule.getOriginalName());
        i++;
      } else {
        retrieved.append(tokens.get(i));
      }
    }
    return retrieved.toString();
  }

  /**
   * The tokens of the stored form: each {@code domain!name} of a known rule becomes a hash token
   * and a string token holding the rule's uuid. Null if the expression does not lex.
   */
  public Lex toStoredLexForm(String expression) {
    TokenCollection tokens;
    try {
      tokens = new Lex(expression).getTokens();
    } catch (IllegalArgumentException e) {
      return null;
    }
    TokenCollection stored = new TokenCollection();
    for (TokenText token : tokens) {
      String[] reference = token.toString().split("!", -1);
      Rule rule = reference.length == 2 ? ruleRepository.findRuleByName(reference[1]) : null;
      if (rule != null && rule.getDomain().equalsIgnoreCase(reference[0])) {
        stored.add(new TokenText(Lex.Token.HASH, "#"));
        stored.add(new TokenText(rule.getUuid(), "\"" + rule.getUuid() + "\""));
      } else {
        stored.add(token);
      }
    }
    return new Lex(stored);
  }
}
