package com.torneno.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Wraps a reaction's evaluation in a transaction boundary so that XA and non-XA side effects
 * commit or roll back together.
 */
public interface TransactionalEvaluator {
  /**
   * Evaluates a reaction in a transaction. This method may begin, commit, or rollback a transaction (and all resources involved in that
   * transaction) depending on reaction state.
   * <p>
   * This boundary should provide enough context to support observability for at least side effects and reaction
   * reevaluation. We (as developers) can add more as needed but this is a decent starting point.
   */
  Reevaluation evaluate(ReactionTransactionControl reactionTransactionControl, AppianScriptContext context, Reevaluator reevaluator);

  /**
   * Immutable result of one reevaluation. The constructor takes (value, bindings, context), which
   * is not the field order, so check the argument positions.
   */
  class Reevaluation {
    private final Value<?> value;
    private final String encryptedContext;
    private final AppianBindings serializableBindings;

    public Reevaluation(Value<?> value, AppianBindings serializableBindings, String encryptedContext) {
      this.value = value;
      this.encryptedContext = encryptedContext;
      this.serializableBindings = serializableBindings;
    }

    public Value<?> value() {
      return value;
    }

    public String encryptedContext() {
      return encryptedContext;
    }

    public AppianBindings serializableBindings() {
      return serializableBindings;
    }
  }

  /**
   * SAIL expects the {@link ScriptException} to be thrown within this scope so that it can intercept a caught exception by the
   * {@link TransactionalEvaluator} and rethrow as a composite of all caught exceptions thrown.
   */
  @FunctionalInterface
  interface Reevaluator {
    /**
     * A ScriptException thrown here is caught by the evaluator, which rolls back and rethrows it
     * as a composite.
     */
    Reevaluation reevaluate() throws ScriptException;
  }
}
