// Stand-in for the platform's class: a name in a domain, printed as domain!name.
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Objects;

public class Id implements Serializable {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain == null ? Domain.DEFAULT : domain;
    this.name = name;
  }

  /** The id in the domain when it has none of its own. */
  public Id(Id id, Domain domain) {
    this(id.isDefaultDomain() ? domain : id.domain, id.name);
  }

  public Id(String name) {
    this(Domain.DEFAULT, name);
  }

  /** Reads the printed form {@code domain!name}; a name without a domain is in the default domain. */
  public static Id parse(String key) {
    int bang = key.indexOf('!');
    return bang < 0 ? new Id(key) : new Id(Domain.getDomain(key.substring(0, bang)), key.substring(bang + 1));
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  public String getKey() {
    return name;
  }

  /** Whether the name is a field path such as {@code a.b}. */
  public boolean isDot() {
    return name.indexOf('.') > 0;
  }

  public String getOriginalKey() {
    return toString();
  }

  public boolean isDefaultDomain() {
    return domain == Domain.DEFAULT;
  }

  public boolean isDomain(Domain d) {
    return domain == d;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id && ((Id) o).domain == domain && ((Id) o).name.equalsIgnoreCase(name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name.toLowerCase());
  }

  @Override
  public String toString() {
    return isDefaultDomain() ? name : domain + "!" + name;
  }
}
