// Stand-in for the platform's class: the functions that calls find by id.
package com.torneno.core.expr.portable.repository;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionSupplier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionRepository {
  /** Which functions a lookup may find. */
  public enum SearchMode {
    ANY,
    PUBLIC
  }

  private final Map<Id, Evaluable> functions = new ConcurrentHashMap<>();

  /** Holds the engine's own functions. */
  public FunctionRepository() {
    CoreFunctions.registerInto(this);
  }

  public void register(Id id, Evaluable function) {
    functions.put(id, function);
  }

  public void registerAll(FunctionSupplier supplier) {
    functions.putAll(supplier.getFunctions());
  }

  /** The function of that printed id (such as {@code a!save}), or null. */
  public Evaluable getFunction(String id, SearchMode mode) {
    return functions.get(Id.parse(id));
  }

  public Evaluable getFunction(Id id) {
    return functions.get(id);
  }
}
