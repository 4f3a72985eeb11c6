package com.torneno.sail;

/**
 * Associate an external side effect from a functional interface to determine if
 * it should be automatically rolled back on error and/or participate in external transactions.
 */
@FunctionalInterface
public interface ReactionTransactionControl {

  /**
   * When true, ensures that the implementation of
   * {@link com.torneno.core.expr.reaction.ReactionFunction#rollback(Object[], Object)} is called when an error occurs or
   * the transaction fails.
   *
   */
  boolean shouldAlwaysRollbackReaction();

  /**
   * <b>Default:</b> true
   *
   * Indicates if this reaction can participate in an external transaction.
   */
  default boolean canParticipateInTransaction() {
    // Implementations opt out of external transactions by overriding this; rollback behaviour is
    // controlled separately by shouldAlwaysRollbackReaction.
    return true;
  }
}
