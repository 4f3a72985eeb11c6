// Stand-in for the platform's class: an in-memory repository of rules by uuid and by name.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuleRepository {
  private final Map<String, Rule> rulesByUuid = new ConcurrentHashMap<>();
  private final Map<String, Rule> rulesByFoldedName = new ConcurrentHashMap<>();

  /**
   * Adds the rule, or replaces the one with the same uuid or name.
   */
  public void setRule(Rule rule) {
    rulesByUuid.put(rule.getUuid(), rule);
    rulesByFoldedName.put(fold(rule.getOriginalName()), rule);
  }

  public Rule getRuleByUuid(String uuid) {
    return rulesByUuid.get(uuid);
  }

  /**
   * Names are matched without regard to letter case.
   */
  public Rule findRuleByName(String name) {
    return rulesByFoldedName.get(fold(name));
  }

  /** The rule of that name in the process-wide repository. */
  public static Rule getRuleByName(String name) {
    return EvaluationEnvironment.getRuleRepository().findRuleByName(name);
  }

  /** The system rule of that folded name in the process-wide repository. */
  public static Rule getSysRuleByFoldedName(String foldedName) {
    Rule rule = getRuleByName(foldedName);
    return rule != null && rule.isSystem() ? rule : null;
  }

  private static String fold(String name) {
    return name.toLowerCase(Locale.ROOT);
  }
}
