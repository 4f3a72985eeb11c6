// Stand-in for the platform's class: an in-memory repository of rules by uuid and by name.
package com.torneno.core.expr.rule;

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
  public Rule getRuleByName(String name) {
    return rulesByFoldedName.get(fold(name));
  }

  private static String fold(String name) {
    return name.toLowerCase(Locale.ROOT);
  }
}
