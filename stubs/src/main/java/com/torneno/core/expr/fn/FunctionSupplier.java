// Stand-in for the platform's class: a set of functions by id that the engine's function repository serves.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {
  private final Map<Id, Evaluable> functions;

  @SuppressWarnings("unchecked")
  public FunctionSupplier(Map<?, ?> functions) {
    this.functions = (Map<Id, Evaluable>) functions;
  }

  public Map<Id, Evaluable> getFunctions() {
    return functions;
  }
}
