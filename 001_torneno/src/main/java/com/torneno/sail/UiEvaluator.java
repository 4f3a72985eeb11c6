package com.torneno.sail;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.SignalError;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.exceptions.DismissalEvent;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.exceptions.InsufficientResourceException;
import com.torneno.sail.contracts.SailFeatureContextTracker;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   Template for UiEvaluators.  This handles logging errors and clearing debugger state from the evaluation environment,
 *   leaving the subclasses to handle actual expression evaluation.
 */
abstract class UiEvaluator<T> {

  private static final Logger LOG = LoggerFactory.getLogger(UiEvaluator.class);

  protected final UiSource uiSource;
  protected final SailFeatureContextTracker sailFeatureContextTracker;

  UiEvaluator(UiSource uiSource, SailFeatureContextTracker sailFeatureContextTracker) {
    this.uiSource = uiSource;
    this.sailFeatureContextTracker = sailFeatureContextTracker;
  }

  /**
   * Evaluates the uiConfig with respect to the behavior specified in the compiled expression.
   * @param uiConfig The SailPreviousUiConfig which represents the previous state before performing the evaluation
   */
  public final T eval(final SailPreviousUiConfig uiConfig, boolean captureSaveMetrics) {
    // Final, so every evaluation goes through feature tracking and the success and error callbacks
    // in evalInner.
    return sailFeatureContextTracker
        .trackMethod(this.getClass(), "eval(uiConfig)", () -> evalInner(uiConfig, captureSaveMetrics));
  }

  private T evalInner(final SailPreviousUiConfig uiConfig, boolean captureSaveMetrics) {
    try {
      Expression uiExpression = uiSource.getDesignerUiExpression();
      T result = eval(uiExpression, uiConfig, captureSaveMetrics);
      uiSource.onEvaluationSuccess();
      return result;
    } catch(SignalError e) {
      // a signalled error still counts as a successful evaluation
      uiSource.onEvaluationSuccess();
      throw e;
    } catch(InsufficientResourceException | SaveOperatorRuntimeException e) {
      uiSource.onEvaluationError();
      throw e;
    } catch(Throwable t) {
      uiSource.onEvaluationError();
      // throwPending's result is itself thrown, so the compiler sees that this branch always ends
      // here.
      throw UndeclaredExceptionFactory.throwPending(uiSource.transformException(t));
    }
  }

  /**
   * Returns true if there is no uiConfig, or if the updates and context from the uiConfig are undefined (as they
   * would be on the first evaluation).
   */
  static boolean isFirstEvaluation(SailPreviousUiConfig uiConfig) {
    if (uiConfig == null)
      return true;

    // A non-empty context means re-evaluation even when the updates are null.
    if (hasContext(uiConfig))
      return false;

    Value updates = uiConfig.getUpdates();
    // A Value wrapping null counts the same as having no updates at all.
    return updates == null || updates.getValue() == null;
  }

  static boolean hasContext(SailPreviousUiConfig uiConfig) {
    final Value context = uiConfig.getContext();
    if (context == null) {
      return false;
    }
    Object value = context.getValue();
    // An empty string or empty map counts as no context. So does any value that is neither a
    // String nor a Map.
    if(value instanceof String) {
      return !((String) value).isEmpty();
    }
    return value instanceof Map && !((Map) value).isEmpty();
  }

  /**
   * Performs this evaluation on the provided expression with respect to updates.
   */
  private T eval(final Expression expression, final SailPreviousUiConfig sailPreviousUiConfig, boolean captureSaveMetrics) {
    try {
      // A null or empty expression yields null without calling the subclass. The finally block
      // still clears debugger state.
      if (Expression.isNullOrEmpty(expression)) {
        return null;
      }

      if(isFirstEvaluation(sailPreviousUiConfig)) {
        return eval(expression);
      } else {
        return reeval(expression, sailPreviousUiConfig, captureSaveMetrics);
      }
    } catch (final SaveOperatorRuntimeException e) {
      // Save failures are logged only when the exception allows it. They are always rethrown.
      if (e.isLoggingEnabled()) {
        uiSource.logExpressionError(e);
      }
      throw e;
    } catch (final ExpressionRuntimeException e) {
      uiSource.logExpressionError(e);
      throw e;
    } catch (final ScriptException de) {
      LOG.error("Unable to produce a UI due to a failure evaluating the expression that defines it.", de);
      // ScriptException is checked, so it is wrapped unchecked. evalInner then transforms the
      // wrapper through uiSource.
      throw new RuntimeException(de);
    } catch (InvalidTypeException ite) {
        LOG.error("Unable to produce a UI since the data type produced by the UI expression is invalid.", ite);
        throw ite;
    } catch (final DismissalEvent de) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DismissalEvent caught [" + de + "]");
      }
      throw de;
    } finally {
      // Clear any state/settings left by the debugger to avoid impacting other Expressions
      // within the evaluation cycle
      EvaluationEnvironment.getDebuggerService().clearEvaluationCycleDebuggerState();
    }
  }

  protected abstract T eval(final Expression expression) throws ScriptException;

  protected abstract T reeval(final Expression expression, final SailPreviousUiConfig sailPreviousUiConfig, boolean captureSaveMetrics) throws ScriptException;
}
