package com.torneno.environments.client;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;

/**
 * A rule the client holds for offline use: a freeform rule, called as rule!name(...), evaluates its
 * expression with the call's arguments bound to its parameter names; a constant, read as
 * cons!name, holds its value.
 */
public final class ClientRule extends Rule {
  private final boolean system;
  private final Expression ruleExpression;
  private final String[] parameterNames;
  private final Type[] parameterTypes;
  private final Value value;

  private ClientRule(ClientRuleBuilder builder) {
    super(builder.uuid, (builder.type == RuleType.CONSTANT ? Domain.CONS : Domain.RULE).getDomainName(),
        builder.name);
    system = builder.system;
    ruleExpression = builder.ruleExpression;
    parameterNames = builder.parameterNames == null ? new String[0] : builder.parameterNames;
    parameterTypes = builder.parameterTypes == null ? new Type[0] : builder.parameterTypes;
    value = builder.value;
  }

  @Override
  public boolean isSystem() {
    return system;
  }

  @Override
  public Expression getRuleExpression() {
    return ruleExpression;
  }

  @Override
  public String[] getParameterNames() {
    return parameterNames;
  }

  @Override
  public Type[] getParameterTypes() {
    return parameterTypes;
  }

  @Override
  public Value getValue() {
    return value;
  }

  /**
   * Collects the parts of a client rule. A freeform rule takes its expression and parameters, a
   * constant its value; parts a kind does not use are kept but never read.
   */
  public static final class ClientRuleBuilder implements Rule.RuleBuilder {
    private boolean system;
    private RuleType type = RuleType.FREEFORM;
    private String name;
    private String uuid;
    private Expression ruleExpression;
    private String[] parameterNames;
    private Type[] parameterTypes;
    private Value value;

    @Override
    public ClientRuleBuilder setSystem(boolean system) {
      this.system = system;
      return this;
    }

    @Override
    public ClientRuleBuilder setType(RuleType type) {
      this.type = type;
      return this;
    }

    @Override
    public ClientRuleBuilder setName(String name) {
      this.name = name;
      return this;
    }

    @Override
    public ClientRuleBuilder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    @Override
    public ClientRuleBuilder setRuleExpression(Expression ruleExpression) {
      this.ruleExpression = ruleExpression;
      return this;
    }

    @Override
    public ClientRuleBuilder setParameterNames(String[] parameterNames) {
      this.parameterNames = parameterNames;
      return this;
    }

    @Override
    public ClientRuleBuilder setParameterTypes(Type[] parameterTypes) {
      this.parameterTypes = parameterTypes;
      return this;
    }

    @Override
    public ClientRuleBuilder setValue(Value value) {
      this.value = value;
      return this;
    }

    @Override
    public ClientRule build() {
      return new ClientRule(this);
    }
  }
}
