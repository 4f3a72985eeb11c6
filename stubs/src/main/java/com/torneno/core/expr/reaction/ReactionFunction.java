// Stand-in for the platform's class: a function with an effect outside the evaluation, found by its key.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {
  String getKey();

  Value activate(Value[] args);

  /** Whether only one such reaction may run in one evaluation. */
  default boolean requiresSingleActivation() {
    return false;
  }

  /** Makes the effect of an activation final; a reaction that cannot take part in a transaction throws. */
  default void commit(Object[] args, Object result) {
    throw new UnsupportedOperationException(getKey() + " cannot be committed");
  }

  /** Undoes the effect of an activation; a reaction that cannot take part in a transaction throws. */
  default void rollback(Object[] args, Object result) {
    throw new UnsupportedOperationException(getKey() + " cannot be rolled back");
  }
}
