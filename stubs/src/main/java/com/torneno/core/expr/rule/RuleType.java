// Stand-in for the platform's class: the kind of a rule, known by its id: 1 a freeform rule, 2 a constant.
package com.torneno.core.expr.rule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RuleType {
  private static final Map<Integer, RuleType> BY_ID = new ConcurrentHashMap<>();

  public static final RuleType FREEFORM = getRuleType(1);
  public static final RuleType CONSTANT = getRuleType(2);

  private final int id;

  private RuleType(int id) {
    this.id = id;
  }

  /** The kind of that id; an id of a kind the stand-in does not evaluate still gets one kind object. */
  public static RuleType getRuleType(int id) {
    return BY_ID.computeIfAbsent(id, RuleType::new);
  }

  public boolean isFreeform() {
    return this == FREEFORM;
  }

  @Override
  public String toString() {
    return "RuleType " + id;
  }
}
