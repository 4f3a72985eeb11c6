// Stand-in for the platform's class: collects what an expression reads, for fetching lazy bindings.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypeService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DiscoveryBindings {
  private final Set<Id> use = new HashSet<>();
  private final Set<Id> invalid = new HashSet<>();
  private final Map<Id, Object> evaluable = new HashMap<>();
  private Domain defaultDomain = Domain.DEFAULT;

  public DiscoveryBindings() {
  }

  public DiscoveryBindings(ServiceContext sc, boolean a, boolean b, boolean c, TypeService ts) {
  }

  public void setDefaultDomain(Domain defaultDomain) {
    this.defaultDomain = defaultDomain;
  }

  public void clearDefinitions() {
    evaluable.clear();
  }

  /** Records a reference that the expression reads. */
  public void use(Id id) {
    use.add(id.isDefaultDomain() && defaultDomain != Domain.DEFAULT ? new Id(id, defaultDomain) : id);
  }

  public Set<Id> getUse() {
    return use;
  }

  public Set<Id> getInvalid() {
    return invalid;
  }

  /** The functions the expression calls, by id. */
  public Map<Id, Object> getEvaluable() {
    return evaluable;
  }
}
