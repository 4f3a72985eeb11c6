// Stand-in for the platform's class: a rule known by its uuid, domain and name; a rule a client holds also has its expression and parameters, or its value.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Rule {
  private final String uuid;
  private final String domain;
  private final String originalName;

  public Rule(String uuid, String domain, String originalName) {
    this.uuid = uuid;
    this.domain = domain;
    this.originalName = originalName;
  }

  public String getUuid() {
    return uuid;
  }

  /** Whether the rule is a system rule: one in the sys domain. */
  public boolean isSystem() {
    return "sys".equalsIgnoreCase(domain);
  }

  public String getDomain() {
    return domain;
  }

  /**
   * The name as the rule was saved, in its own letter case.
   */
  public String getOriginalName() {
    return originalName;
  }

  /** The expression a call of the rule evaluates; null for a rule known only by its name. */
  public Expression getRuleExpression() {
    return null;
  }

  /** The names of the rule's parameters, in the order of a call's arguments. */
  public String[] getParameterNames() {
    return new String[0];
  }

  /** The type of each parameter, in the order of the names; a null type takes the argument as it is. */
  public Type[] getParameterTypes() {
    return new Type[0];
  }

  /** The value of a constant; null for other rules. */
  public Value getValue() {
    return null;
  }

  /** Builds a rule from its parts; each setter returns the builder. */
  public interface RuleBuilder {
    RuleBuilder setSystem(boolean system);

    RuleBuilder setType(RuleType type);

    RuleBuilder setName(String name);

    RuleBuilder setUuid(String uuid);

    RuleBuilder setRuleExpression(Expression ruleExpression);

    RuleBuilder setParameterNames(String[] parameterNames);

    RuleBuilder setParameterTypes(Type[] parameterTypes);

    RuleBuilder setValue(Value value);

    Rule build();
  }
}
