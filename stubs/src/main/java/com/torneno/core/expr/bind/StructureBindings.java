// Stand-in for the platform's class: the types of bindings, for analysing expressions without values.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Id;
import com.torneno.core.structure.StructureType;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructureBindings {
  private final Map<Id, StructureType> types = new LinkedHashMap<>();

  public void put(Id id, StructureType type) {
    types.put(id, type);
  }

  public StructureType get(Id id) {
    return types.get(id);
  }
}
