package com.torneno.sail;

import com.appian.logging.AppianLogger;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.reaction.ReactionFunctionProvider;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.process.expression.SaveOperatorRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public final class TransactionalEvaluatorImpl implements TransactionalEvaluator {
  /**
   * Per-thread transaction owner. The first requester to begin claims ownership, and only that
   * owner commits. A nested participating evaluation on the same thread joins the outer
   * transaction instead of starting a new one. Commit and rollback clear the owner.
   */
  private static final ThreadLocal<Object> OWNER_REF = new ThreadLocal<>();
  private static final AppianLogger LOG = AppianLogger.getLogger(TransactionalEvaluatorImpl.class);
  private final TransactionManager transactionManager;
  private final ReactionFunctionProvider reactionFunctionProvider;


  public TransactionalEvaluatorImpl(TransactionManager transactionManager, ReactionFunctionProvider reactionFunctionProvider) {
    this.transactionManager = transactionManager;
    this.reactionFunctionProvider = reactionFunctionProvider;
  }

  @Override
  public Reevaluation evaluate(ReactionTransactionControl reactionTransactionControl, AppianScriptContext context, Reevaluator reevaluator) {
    // A new handler is created for each evaluation, so non-XA side effects are never shared across
    // evaluations.
    NonXaTransactionHandler nonXaTransactionHandler = new NonXaTransactionHandler(reactionFunctionProvider);
    Reevaluation reevaluationResult = null;
    SaveCompleted saveCompleted = null;

    beginTransaction(reactionTransactionControl, context, nonXaTransactionHandler);
    try {
      // SaveCompleted is held back so the transaction can finish first. Any other throwable,
      // including a commit failure, falls through to the rollback below.
      try {
        reevaluationResult = reevaluator.reevaluate();
      } catch (SaveCompleted sc) {
        saveCompleted = sc;
      }
      // Reactions flagged this way are rolled back even when evaluation succeeds.
      if (reactionTransactionControl.shouldAlwaysRollbackReaction()) {
        rollbackTransaction(reactionTransactionControl, context, nonXaTransactionHandler, null);
      } else {
        commitTransaction(reactionTransactionControl, context, nonXaTransactionHandler);
      }
    } catch (Throwable t) {
      // Rollback failures are added to this builder as messages, so the thrown error carries both
      // the original cause and any rollback error.
      CompositeExceptionBuilder compositeExceptionBuilder = new CompositeExceptionBuilder(t);
      rollbackTransaction(reactionTransactionControl, context, nonXaTransactionHandler, compositeExceptionBuilder);
      // A fallback to full evaluation is let through after the rollback, as SaveCompleted is.
      if (t instanceof FallbackToFullEvaluation) {
        throw (FallbackToFullEvaluation) t;
      }
      throw compositeExceptionBuilder.build();
    }

    // Rethrow a SaveCompleted only after the transaction has been completed
    if (saveCompleted != null) {
      throw saveCompleted;
    }

    return reevaluationResult;
  }

  // Begins the transaction and registers the non-XA handler as a side effect listener
  private void beginTransaction(ReactionTransactionControl reactionTransactionControl, AppianScriptContext context,
      NonXaTransactionHandler nonXaTransactionHandler) {

    // Reaction is not eligible to join a transaction
    if (!reactionTransactionControl.canParticipateInTransaction()) {
      return;
    }

    // System or application mark reaction as eligible to join a transaction, but try to begin it.
    try {
      begin(reactionTransactionControl);
    } catch (SystemException | NotSupportedException e) {
      throw createError(e, ErrorCode.TRANSACTIONAL_REACTION_BEGIN_FAILED);
    }

    // The listener is registered only after a successful begin, and only for eligible reactions.
    context.addExternalSideEffectListener(nonXaTransactionHandler);
  }

  @VisibleForTesting
  boolean begin(Object requester) throws SystemException, NotSupportedException {
    if (!isOwnerSet()) {
      setOwner(requester);
    }

    if (isOwner(requester)) {
      logDebug("Beginning transaction");
      try {
        transactionManager.begin();
      } catch (SystemException | NotSupportedException | RuntimeException e) {
        // A transaction that did not begin has no owner, so the next evaluation begins its own.
        reset();
        throw e;
      }
      return true;
    }

    return false;
  }

  // Should commit transaction and commit all XA and non-XA reaction function side effects
  private void commitTransaction(ReactionTransactionControl reactionTransactionControl, AppianScriptContext context,
      NonXaTransactionHandler nonXaTransactionHandler) {

    // Reaction was not eligible to join a transaction, return
    if (!reactionTransactionControl.canParticipateInTransaction()) {
      return;
    }

    try {
      // The non-XA side effects are committed only after this call returns without throwing. That
      // also happens when it returns false because this requester is not the owner.
      commit(reactionTransactionControl);
    } catch (Throwable e) {
      throw createError(e, ErrorCode.TRANSACTIONAL_REACTION_COMMIT_FAILED);
    }
    nonXaTransactionHandler.onCommit();
    context.removeExternalSideEffectListener(nonXaTransactionHandler);
  }

  @VisibleForTesting
  boolean commit(Object requester) throws HeuristicRollbackException, RollbackException, HeuristicMixedException, SystemException {
    // The requester did not start the transaction, nothing to commit
    if (!isOwner(requester)) {
      return false;
    }

    // Sanity check
    if (!isTransactionAvailable()) {
      throw new RuntimeException("No transaction has been started, cannot commit.");
    }

    // A transaction already marked for rollback, rolled back or rolling back is not committed: it is
    // rolled back, which clears the owner, and false is returned.
    if (!isRollbackTransactionStatus()) {
      try {
        logDebug("Committing transaction");
        transactionManager.commit();
      } finally {
        // The owner is cleared even if the commit throws.
        reset();
      }
      return true;
    }
    rollback();
    return false;
  }

  private void rollbackTransaction(ReactionTransactionControl reactionTransactionControl, AppianScriptContext context,
      NonXaTransactionHandler nonXaTransactionHandler, CompositeExceptionBuilder compositeExceptionBuilder) {

    // Reaction is not eligible to join a transaction
    if (!reactionTransactionControl.canParticipateInTransaction()) {
      return;
    }

    try {
      // Rollback does not check ownership. Any participating reaction rolls back this thread's
      // transaction and clears its owner.
      rollback();
    } catch (Throwable e) {
      SaveOperatorRuntimeException error = createError(e, ErrorCode.TRANSACTIONAL_REACTION_ROLLBACK_FAILED);
      // Without a builder (an always-rollback reaction that evaluated), the rollback error is thrown.
      if (compositeExceptionBuilder == null) {
        throw error;
      }
      compositeExceptionBuilder.addMessage(error.getMessage());
    } finally {
      // Notify the non-XA handler of the rollback and unregister it
      nonXaTransactionHandler.onRollback(compositeExceptionBuilder);
      context.removeExternalSideEffectListener(nonXaTransactionHandler);
    }
  }

  @VisibleForTesting
  void rollback() throws SystemException {
    // Revert transaction state on error
    try {
      if (isTransactionAvailable()) {
        logDebug("Rolling back transaction");
        transactionManager.rollback();
      }
    } finally {
      // Don't bother trying to access the status after rollback.
      reset();
    }
  }

  private boolean isTransactionAvailable() throws SystemException {
    return transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION;
  }


  private boolean isRollbackTransactionStatus() throws SystemException {
    int transactionStatus = transactionManager.getStatus();
    return (Status.STATUS_MARKED_ROLLBACK == transactionStatus) || (Status.STATUS_ROLLEDBACK == transactionStatus) ||
        (Status.STATUS_ROLLING_BACK == transactionStatus);
  }

  private void setOwner(Object requester) {
    OWNER_REF.set(requester);
  }

  private boolean isOwnerSet() {
    return OWNER_REF.get() != null;
  }

  public boolean isOwner(Object candidate) {
    // Compares by identity. A null candidate matches when no owner is set.
    return OWNER_REF.get() == candidate;
  }

  private void reset() {
    setOwner(null);
  }

  /**
   * Keeps the original stack trace on the wrapper so the logs point at the transaction manager
   * call that failed.
   */
  private static SaveOperatorRuntimeException createError(Throwable e, ErrorCode errorCode) {
    AppianRuntimeException appianRuntimeException = new ExpressionRuntimeException(e, errorCode, new Object[] {e.getLocalizedMessage()});
    appianRuntimeException.setStackTrace(e.getStackTrace());
    return SaveOperatorRuntimeException.createSaveOperatorException(appianRuntimeException, EvalPath.init());
  }

  private static void logDebug(String message) {
    // The thread ID is logged because transaction ownership is tracked per thread.
    LOG.debug("Thread ID: " + Thread.currentThread().getId() + " " + message);
  }
}
