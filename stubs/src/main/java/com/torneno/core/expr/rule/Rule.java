// Stand-in for the platform's class: a rule known by its uuid, domain and name.
package com.torneno.core.expr.rule;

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
}
