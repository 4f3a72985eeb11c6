// Stand-in for the platform's class: a namespace of names, such as flow, ac or fn.
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Domain implements Serializable {
  private static final Map<String, Domain> DOMAINS = new ConcurrentHashMap<>();

  public static final Domain DEFAULT = getDomain("");
  public static final Domain FLOW = getDomain("flow");
  public static final Domain CT = getDomain("ct");
  public static final Domain FN = getDomain("fn");
  public static final Domain TYPE = getDomain("type");
  public static final Domain SAVE = getDomain("save");
  public static final Domain PARSE = getDomain("parse");
  public static final Domain PV = getDomain("pv");
  public static final Domain AC = getDomain("ac");
  public static final Domain SYS = getDomain("sys");
  public static final Domain TEST = getDomain("test");
  public static final Domain SASA = getDomain("sasa");
  public static final Domain RULE = getDomain("rule");
  public static final Domain LOCAL = getDomain("local");
  public static final Domain LAMBDA = getDomain("lambda");
  public static final Domain FV = getDomain("fv");
  public static final Domain CONS = getDomain("cons");
  public static final Domain A = getDomain("a");

  private final String name;

  private Domain(String name) {
    this.name = name;
  }

  public static Domain getDomain(String name) {
    return DOMAINS.computeIfAbsent(name.toLowerCase(), Domain::new);
  }

  public boolean isDomain(Domain other) {
    return this == other;
  }

  public String getName() {
    return name;
  }

  public String getDomainName() {
    return name;
  }

  private Object readResolve() {
    return getDomain(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
