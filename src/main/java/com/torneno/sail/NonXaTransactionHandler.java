package com.torneno.sail;

import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.expr.reaction.ReactionFunctionProvider;
import com.torneno.core.expr.reaction.ReactionKeyWithOptions;
import com.torneno.process.expression.ExpressionRuntimeException;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * Records the external side effects of reactions run during an evaluation so that they can be committed or
 * rolled back once the evaluation ends. Only one reaction requiring single activation may run per evaluation.
 */
public final class NonXaTransactionHandler implements ExternalSideEffectListener {
  private final ReactionFunctionProvider reactionFunctionProvider;

  /**
   * This stack stores the order in which a reaction function is called.
   * {@link ArrayDeque#addFirst} adds to the front, {@link ArrayDeque#removeFirst()} is used to rollback, and
   * {@link ArrayDeque#removeLast()} is used to commit.
   */
  private final Deque<ExternalSideEffect> externalSideEffectRegistry;
  /**
   * Nothing in this class sets this back to false, so a second single-activation reaction through the
   * same handler always throws.
   */
  private boolean reactionRequiringSingleActivationActivated;
  private String reactionThatRequiredSingleActivation;

  private static final Logger LOG = Logger.getLogger(NonXaTransactionHandler.class);

  NonXaTransactionHandler(ReactionFunctionProvider reactionFunctionProvider) {
    this.reactionFunctionProvider = reactionFunctionProvider;
    this.externalSideEffectRegistry = new ArrayDeque<>();
  }

  /**
   * Undoes side effects newest first, because the registry head is the latest success. A failing
   * rollback is only recorded in the builder, the loop moves on, and the registry ends up empty.
   */
  void onRollback(CompositeExceptionBuilder compositeExceptionBuilder) {
    while (!this.externalSideEffectRegistry.isEmpty()) {
      ExternalSideEffect sideEffect = this.externalSideEffectRegistry.removeFirst();
      ReactionFunction reactionToRollback = reactionFunctionProvider.getReaction(sideEffect.getKey());

      //an error here shouldn't be surfaced out since it only applies to the external call rolling back
      try {
        signalRollback(reactionToRollback, sideEffect);
      } catch (Throwable e) {
        compositeExceptionBuilder.addMessage(
            String.format(
                "An unexpected error occurred while %s was rolling back (args: %s, result: %s): %s",
                sideEffect.getKey(),
                Arrays.toString(sideEffect.getArgs()),
                sideEffect.getResult(),
                e.getMessage()
            )
        );
      }
    }
  }

  void onCommit() {
    while (!this.externalSideEffectRegistry.isEmpty()) {
      // removeLast takes the oldest entry, so commits run in call order: with A, B, C recorded,
      // commit runs A, B, C while rollback runs C, B, A.
      ExternalSideEffect sideEffect = this.externalSideEffectRegistry.removeLast();
      ReactionFunction reactionToCommit = reactionFunctionProvider.getReaction(sideEffect.getKey());

      try {
        signalCommit(reactionToCommit, sideEffect);
      } catch (Throwable e) {
        //Commit errors are only logged; the remaining side effects still get committed
        LOG.fatal(
            String.format(
                "An unexpected error occurred while %s was committing (args: %s, result: %s): %s",
                sideEffect.getKey(),
                Arrays.toString(sideEffect.getArgs()),
                sideEffect.getResult(),
                e.getMessage()
            ),
            e
        );
      }
    }
  }

  /**
   * Only successful side effects are recorded, so a reaction that failed is never rolled back or
   * committed.
   */
  @Override
  public void onExternalSideEffectSuccess(ExternalSideEffect sideEffect) {
    //Storage is LIFO to ensure the latest action is rolledback first!
    this.externalSideEffectRegistry.addFirst(sideEffect);
  }

  @Override
  public void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions) {
    // The flag is checked before it is set, so the first single-activation reaction passes and the
    // second throws before it runs.
    if (reactionKeyWithOptions.requiresSingleActivation()) {
      if (reactionRequiringSingleActivationActivated) {
        throw new AppianScriptException(
            "Attempted to run a second smart service, but only one smart service can be run per expression evaluation."
        );
      }

      this.reactionThatRequiredSingleActivation = reactionKeyWithOptions.getKey();
      this.reactionRequiringSingleActivationActivated = true;
    }
  }

  /**
   * A missing reaction becomes an exception that the caller collects or logs.
   * UnsupportedOperationException counts as "nothing to undo" and is never reported.
   */
  private void signalRollback(ReactionFunction reactionToRollback, ExternalSideEffect sideEffect) {
    try {
      if (reactionToRollback == null) {
        //the reaction may no longer be available since the side effect was recorded
        throw new ExpressionRuntimeException(
            String.format(
                "External Reaction Function with name %s no longer exists.",
                sideEffect.getKey()
            )
        );
      }

      reactionToRollback.rollback(sideEffect.getArgs(), sideEffect.getResult());
    } catch (UnsupportedOperationException uoe) {
      //we want to allow this to pass through since it means the function just isn't transactionable.
    }
  }

  private void signalCommit(ReactionFunction reactionToCommit, ExternalSideEffect sideEffect) {
    try {
      if (reactionToCommit == null) {
        //the reaction may no longer be available since the side effect was recorded
        throw new ExpressionRuntimeException(
            String.format(
                "External Reaction Function with name %s no longer exists.",
                sideEffect.getKey()
            )
        );
      }

      reactionToCommit.commit(sideEffect.getArgs(), sideEffect.getResult());
    } catch (UnsupportedOperationException uoe) {
      //we want to allow this to pass through since it means the function just isn't transactionable.
    }
  }
}
