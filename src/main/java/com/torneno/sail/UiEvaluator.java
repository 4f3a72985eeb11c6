/*
 * Provides the shared evaluation template for UI expressions. A factory picks partial or full
 * evaluation, the public eval entry points choose between first evaluation and reevaluation from
 * the previous UI config, and subclasses supply the actual eval and reeval. Errors are logged,
 * reported to the UiSource and rethrown, and debugger state is cleared after each pass. The inner
 * UserInterfaceGenerator applies the user's save requests in batches against one script context
 * and its bindings, then evaluates the expression for the UI, sometimes twice to show profiler
 * metrics. Bindings such as the profiler flag, dialog save requests and recorded updates are the
 * state these steps share.
 */
package com.torneno.sail;

import com.appian.core.base.Assume;
import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.common.rest.OfflineFormSubmissionResult;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveFailedEvent;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.SignalError;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.exceptions.InsufficientResourceException;
import com.torneno.process.runtime.forms.components.InlineFileUpload;
import com.torneno.sail.contracts.SailFeatureContextTracker;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.memory.MemoryUsageThresholdChecker;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.UiConfigLike;
import com.torneno.type.value.Facade;
import com.torneno.type.value.TvFacade;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   Template for UiEvaluators.  This handles logging errors and clearing debugger state from the evaluation environment,
 *   leaving the subclasses to handle actual expression evaluation.
 */
abstract class UiEvaluator<T> {

  private static final Logger LOG = LoggerFactory.getLogger(UiEvaluator.class);

  protected final UiSource uiSource;
  /**
   * Set only by the first constructor; eval(SailPreviousUiConfig, boolean) calls through it, so
   * that path needs an instance built with a tracker.
   */
  protected final SailFeatureContextTracker sailFeatureContextTracker;
  /**
   * Set only by the second constructor; UserInterfaceGenerator uses it to resolve CDT types and to
   * build save requests from updates.
   */
  protected final TypeService ts;

  /**
   * Returns a partial evaluator when shouldUsePartialEvaluator allows it; otherwise it marks the
   * source as falling back to full evaluation and returns a full evaluator built from the same
   * arguments.
   */
  public static ValueUiEvaluator createUiEvaluator(UiSource uiSource, TransactionalEvaluator transactionalEvaluator,
      UiStateSerializerFactory uiStateFactory, ServiceContextProvider serviceContextProvider, TypeService ts) {
    if (shouldUsePartialEvaluator(uiSource)) {
      return new PartialEvaluator(uiSource, transactionalEvaluator, uiStateFactory, serviceContextProvider, ts);
    }

    // Recorded on the source before the full evaluator is built, whatever the reason: the source's
    // own flag, the mode or memory.
    uiSource.fallbackToFullEvaluation();

    return new FullEvaluator(uiSource, transactionalEvaluator, uiStateFactory, serviceContextProvider, ts);
  }

  /**
   * Partial evaluation needs stateful UI state serialization. Under WHITELISTED_ONLY, the source
   * must be whitelisted and memory must be within threshold; under ON, memory alone decides; any
   * other mode returns false. A mode that fails its check breaks out and reaches the final false.
   */
  private static boolean shouldUsePartialEvaluator(UiSource uiSource) {
    // A source already marked for full evaluation never returns to partial evaluation here.
    if (uiSource.shouldFallbackToFullEvaluation()) {
      return false;
    }
    
    if (UiStateSerializerFactoryImpl.isStateful()) {
      FeatureToggleConfiguration.PartialEvaluationMode partialEvaluationMode = ParseFactory.getPartialEvaluationMode();

      switch (partialEvaluationMode) {
      case WHITELISTED_ONLY:
        if (uiSource.isWhitelistedForPartialEvaluation() && MemoryUsageThresholdChecker.getInstance().isMemoryWithinThreshold()) {
          return true;
        }
        break;
      case ON:
        if (MemoryUsageThresholdChecker.getInstance().isMemoryWithinThreshold()) {
          return true;
        }
        LOG.debug("Memory usage is above threshold; falling back to full evaluation mode.");
        break;
      default:
        return false;
      }
    }

    return false;
  }

  /**
   * Used by evaluators that go through the feature context tracker; it leaves the type service
   * null.
   */
  UiEvaluator(UiSource uiSource, SailFeatureContextTracker sailFeatureContextTracker) {
    this.uiSource = uiSource;
    this.sailFeatureContextTracker = sailFeatureContextTracker;
    this.ts = null;
  }

  /**
   * Used by evaluators driven through UiConfigLike; it leaves the tracker null, and
   * UserInterfaceGenerator needs this type service to convert updates.
   */
  UiEvaluator(UiSource uiSource, TypeService ts) {
    this.uiSource = uiSource;
    this.ts = ts;
    this.sailFeatureContextTracker = null;
  }

  /**
   * Evaluates the uiConfig with respect to the behavior specified in the compiled expression.
   * @param uiConfig The SailPreviousUiConfig which represents the previous state before performing the evaluation
   */
  public final T eval(final SailPreviousUiConfig uiConfig, boolean captureSaveMetrics) {
    // Runs evalInner through the tracker's trackMethod, labelled with this evaluator's class and
    // eval(uiConfig).
    return sailFeatureContextTracker
        .trackMethod(this.getClass(), "eval(uiConfig)", () -> evalInner(uiConfig, captureSaveMetrics));
  }

  private T evalInner(final SailPreviousUiConfig uiConfig, boolean captureSaveMetrics) {
    // Every outcome is reported to the source as success or error before the result or exception
    // leaves.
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
      // Resource exhaustion and save-operator failures count as errors but are rethrown untouched,
      // skipping the source's exception transformation.
      uiSource.onEvaluationError();
      throw e;
    } catch(Throwable t) {
      // Any other throwable, including Errors, is marked as an error and rethrown in the form
      // uiSource.transformException gives it.
      uiSource.onEvaluationError();
      throw UndeclaredExceptionFactory.throwPending(uiSource.transformException(t));
    }
  }

  /**
   * Returns true if there is no uiConfig, or if the updates and context from the uiConfig are undefined (as they
   * would be on the first evaluation).
   */
  static boolean isFirstEvaluation(SailPreviousUiConfig uiConfig) {
    // Non-empty context always means reevaluation, even without updates. Otherwise, a missing
    // updates value or one holding null means first evaluation. Example: null context with updates
    // holding a value gives false.
    if (uiConfig == null)
      return true;

    if (hasContext(uiConfig))
      return false;

    Value updates = uiConfig.getUpdates();
    return updates == null || updates.getValue() == null;
  }

  static boolean hasContext(SailPreviousUiConfig uiConfig) {
    // Only a non-empty String or a non-empty Map counts as context; a null value or any other type
    // counts as none.
    final Value context = uiConfig.getContext();
    if (context == null) {
      return false;
    }
    Object value = context.getValue();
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
      // An empty expression yields null without evaluating, though the finally block still clears
      // debugger state.
      if (Expression.isNullOrEmpty(expression)) {
        return null;
      }

      // Picks eval or reeval by whether the previous config carries context or updates.
      if(isFirstEvaluation(sailPreviousUiConfig)) {
        return eval(expression);
      } else {
        return reeval(expression, sailPreviousUiConfig, captureSaveMetrics);
      }
    } catch (final SaveOperatorRuntimeException e) {
      // Save-operator errors are logged only when the exception enables logging; all of them are
      // rethrown unchanged.
      if (e.isLoggingEnabled()) {
        uiSource.logExpressionError(e);
      }
      throw e;
    } catch (final ExpressionRuntimeException e) {
      // Other expression errors are always logged on the source before they are rethrown.
      uiSource.logExpressionError(e);
      throw e;
    } catch (final ScriptException de) {
      // Checked script failures are logged and wrapped unchecked, since this method declares no
      // checked exceptions.
      LOG.error("Unable to produce a UI due to a failure evaluating the expression that defines it.", de);
      throw new RuntimeException(de);
    } catch (InvalidTypeException ite) {
        LOG.error("Unable to produce a UI since the data type produced by the UI expression is invalid.", ite);
        throw ite;
    } catch (final DismissalEvent de) {
      // A dismissal is only debug-logged, not reported to the source, and it is propagated to the
      // caller.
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

  /**
   * Subclass hook for the first evaluation of a non-empty expression on the SailPreviousUiConfig
   * path.
   */
  protected abstract T eval(final Expression expression) throws ScriptException;

  /**
   * Subclass hook for later evaluations; the config here is non-null and has context or updates.
   */
  protected abstract T reeval(final Expression expression, final SailPreviousUiConfig sailPreviousUiConfig, boolean captureSaveMetrics) throws ScriptException;

  /**
   * Evaluates the UI expression and produces the appropriate UI or wrapper,
   * given the current state and using the specified {@link UiConfigLike}
   * corresponding to the current {@link UiSource}.
   * 
   * Delegates to {@link #eval()} on the first evaluation, otherwise to
   * {@link #reeval(UiConfigLike)}.
   * 
   * @param uiConfig - may be null.
   * @return null if the UI expression is empty.
   */
  public final T eval(UiConfigLike uiConfig) {
    // Begun before the empty check and ended in the outer finally, so the feature context stays
    // balanced on every exit, including the null return.
    FeatureContext.beginMethod(getClass(), "eval(uiConfig)");
    try {
      Expression uiExpression = uiSource.getDesignerUiExpression();
      if (Expression.isNullOrEmpty(uiExpression)) {
        return null;
      }

      try {
        // Same first-evaluation rule as the SailPreviousUiConfig path, but it uses this path's own
        // hasContext test.
        if (isFirstEvaluation(uiConfig)) {
          return eval();
        } else {
          return reeval(uiConfig);
        }
      } catch (com.torneno.process.expression.ExpressionRuntimeException e) {
        // Lets the source handle the process-level expression error before it propagates; this
        // path does not clear debugger state.
        uiSource.handleExpressionError(e);
        throw e;
      } catch (ScriptException e) {
        LOG.error("Unable to produce a UI due to a failure evaluating the expression that defines it.", e);
        throw new RuntimeException(e);
      } catch (InvalidTypeException e) {
        LOG.error("Unable to produce a UI since the data type produced by the UI expression is invalid.", e);
        throw e; 
      } catch (DismissalEvent de) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("DismissalEvent caught [" + de + "]");
        }
        throw de;
      }
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * A config with context is a reevaluation; otherwise it is a first evaluation when updates are
   * null or hold null.
   */
  private final boolean isFirstEvaluation(UiConfigLike uiConfig) {
    if (uiConfig == null) {
      return true;
    }
    if (hasContext(uiConfig)) {
      return false;
    }
    TypedValue updates = uiConfig.getUpdates();
    return (updates == null) || (updates.getValue() == null);
  }

  /**
   * Unlike the static SailPreviousUiConfig overload, this counts an empty Map as context, because
   * only null and the empty string are excluded.
   */
  protected final boolean hasContext(UiConfigLike uiConfig) {
    TypedValue context = uiConfig.getContext();
    // An empty string counts as no context; a non-string context, such as deferred bindings, counts
    // when it has a value.
    return ((context != null) && context.getValue() != null && !"".equals(context.getValue()));
  }

  /**
   * Handles the first evaluation, where there is no {@link UiConfigLike}, or it
   * has neither a context nor updates to process.
   * 
   * @throws ScriptException
   */
  protected abstract T eval() throws ScriptException;

  /**
   * Handles the case where there is a {@link UiConfigLike} with a context or
   * updates, which may or may not contain updates to process.
   * 
   * @param uiConfig - never null.
   * @throws ScriptException
   */
  protected abstract T reeval(UiConfigLike uiConfig) throws ScriptException;

  /**
   * Qualified name of the NamedTypedValue type; toSaveRequestList compares against its list type
   * to recognize updates sent as named values.
   */
  private static final QName NAMED_VALUE_TYPE_QNAME = new QName("http://www.appian.com/ae/types/2009", "NamedTypedValue");

  /**
   * Non-static, so it reads the enclosing evaluator's uiSource and type service. One instance
   * drives the save and display passes for one config and one script context, and its parse and
   * metric fields change as those passes run.
   */
  class UserInterfaceGenerator {

    /**
     * Message for the Assume check in getCurrentDialogUpdate, filled with the binding name and the
     * actual type.
     */
    private static final String WRONG_TYPE_FOR_DIALOG_SAVES = "Expected %s to be a Dictionary, but instead it was of type: %s. That should never happen.";

    private final ValidationLifeCycle validationLifeCycle;
    /**
     * Not final: it is switched between the original, effective and metrics parses as the profiler
     * turns on or off.
     */
    private Parse parsedUiExpression;
    private final Parse originalUiExpression;
    private final AppianScriptContext context;

    private final EvalPath initialEvalPath;
    private final AppianBindings bindings;
    /**
     * Replaced by a snapshot after each UI evaluation, so the second profiler pass binds the
     * metrics measured during the first.
     */
    private ReevaluationMetrics.Metric uiPerformanceMetrics;
    private final TypedValue updatesTv;
    /**
     * Profiler flag as bound before any update runs; compared after the updates to detect a toggle
     * within this request.
     */
    private final boolean wasProfilerActive;
    /**
     * Converted once at construction; for named-value updates it is a lazy view.
     */
    private final List<SaveRequest> updates;
    
    public UserInterfaceGenerator(UiConfigLike uiConfig, Parse uiExpression, Parse originalUiExpression, AppianScriptContext context) {
      validationLifeCycle = uiSource.getValidationLifeCycle();
      this.parsedUiExpression = uiExpression;
      this.originalUiExpression = originalUiExpression;
      this.context = context;
      initialEvalPath = uiSource.getInitialEvalPath();
      bindings = context.getBindings();
      uiPerformanceMetrics = new ReevaluationMetrics.Metric(ReevaluationMetrics.Kind.UI);
      updatesTv = (uiConfig == null) ? null : uiConfig.getUpdates();
      // Requires the PROFILE binding to be present; it is read before the updates so that a
      // PROFILE save can later be detected as a toggle.
      wasProfilerActive = bindings.get(UiSource.PROFILE.getId()).booleanValue();
      try {
        Value shouldRecordValue = context.getBindings().get(UiSource.FLOW_SHOULD_RECORD_UPDATES);
        // Recording happens only when updates exist and FLOW_SHOULD_RECORD_UPDATES is bound true;
        // any failure is swallowed below, so recording never stops the evaluation.
        if (updatesTv != null && (shouldRecordValue != null && shouldRecordValue.booleanValue())) {
          addUpdatesToBindingsIfRecording(context);
        }
      } catch (Exception e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Exception thrown calling addUpdatesToBindingsIfRecording", e);
        }
      }
      // Converted after recording, so the raw updates value is recorded whatever its type.
      updates = toSaveRequestList(updatesTv);
    }

    private void addUpdatesToBindingsIfRecording(AppianScriptContext context) {
      Value recordedUpdatesValue = context.getBindings().get(UiSource.FLOW_RECORDED_USER_UPDATES);
      Variant[] newestUpdate = new Variant[] { new Variant(com.torneno.core.expr.portable.Type.VARIANT.valueOf(new Variant(API
          .typedValueToValue(updatesTv)))) };
      Variant[] recordedUserTriggeredUpdatesVariants;
      // Appends rather than replaces. With two recorded updates, a new array of three is built:
      // the old two are copied to indexes 0 and 1 and the newest goes to 2. A null or null-valued
      // binding starts a list of one.
      if (recordedUpdatesValue != null && !recordedUpdatesValue.isNull()) {
        Variant[] previouslyRecordedUpdates = (Variant[]) recordedUpdatesValue.getValue();
        int previousLength = previouslyRecordedUpdates.length;
        recordedUserTriggeredUpdatesVariants = new Variant[previouslyRecordedUpdates.length + 1];
        System.arraycopy(previouslyRecordedUpdates, 0, recordedUserTriggeredUpdatesVariants, 0, previousLength);
        recordedUserTriggeredUpdatesVariants[previousLength] = newestUpdate[0];
      } else {
        recordedUserTriggeredUpdatesVariants = newestUpdate;
      }
      Value<Variant[]> newValue = com.torneno.core.expr.portable.Type.LIST_OF_VARIANT
          .valueOf(recordedUserTriggeredUpdatesVariants);
      // The longer list is bound as a new value; the previous array is not modified.
      context.getBindings().put(UiSource.FLOW_RECORDED_USER_UPDATES, newValue);
    }

    public final Value generateUserInterface() throws ScriptException {
      // use the existing logic in handling a single batch when no updates exist
      if (updates.isEmpty()) {
        // With no updates, a single evaluation with an empty batch still processes any pending
        // dialog update.
        return generateUserInterface(updates);
      }

      // Updates are split into batches: an update whose action triggers a flow change starts a new batch,
      // after the updates collected before it have been evaluated.
      int i = 0;
      Value ui = null;
      // Maps an eval path to the name of its active action, which uiSource.nameToAction resolves
      // to an action. An update with no active action gets null and simply joins the current
      // batch.
      Map<String, String> evalPathToActionName = validationLifeCycle.getEvalPathToActiveActionName(bindings);
      List<SaveRequest> currentBatch = new ArrayList<>();

      while (i < updates.size()) {
        SaveRequest update = updates.get(i);
        String evalPath = update.getTrapId() + "";
        SaveRequestEvent.Action action = uiSource.nameToAction.get(evalPathToActionName.get(evalPath));

        // An update whose action triggers a flow change closes the open batch and starts a new
        // one. Example: A, B, C (flow change), D evaluates A and B, then C and D; if C came first,
        // nothing would be flushed before it.
        if (action != null && action.triggerFlowChange()) {
          if (!currentBatch.isEmpty()) {
            // finish off the current batch and refresh the active actions, which it may have changed
            ui = generateUserInterface(ImmutableList.copyOf(currentBatch));
            // Reloaded because evaluating the finished batch may change which actions are active
            // for the remaining updates.
            evalPathToActionName = validationLifeCycle.getEvalPathToActiveActionName(bindings);
            currentBatch.clear();
          }
          // now add the current
          currentBatch.add(update);
          i++;
        } else {
          // add the update to the batch, but don't evaluate it yet.
          currentBatch.add(update);
          i++;
        }
      }
      // process the last batch
      if (!currentBatch.isEmpty()) {
        // Only the UI from the last batch is returned; the UIs from earlier batches are discarded.
        ui = generateUserInterface(ImmutableList.copyOf(currentBatch));
      }

      return ui;
    }

    /**
     * Evaluates the UI with the given batch set as the current save request batch.
     * 
     * @param currentBatch : the updates to process before evaluating the UI.
     * @throws ScriptException
     */
    private Value generateUserInterface(List<SaveRequest> currentBatch) throws ScriptException {
      // The batch is visible on the context only while it is processed, and it is cleared in
      // finally even if processing throws or dismisses.
      context.setCurrentSaveRequestBatch(currentBatch);
      try {
        return generateUserInterface0(currentBatch);
      } finally {
        context.setCurrentSaveRequestBatch(null);
      }
    }

    private Value generateUserInterface0(List<SaveRequest> currentBatch) throws ScriptException {
      validationLifeCycle.onBeforeEval(bindings);
      // Updates run in order, each as a separate save pass, before any UI evaluation.
      for (SaveRequest update : currentBatch) {
        processOneSaveRequest(parsedUiExpression, update);
      }

      // Process the update of the current dialog, if any
      Optional<SaveRequest> currentDialogUpdate = getCurrentDialogUpdate();
      if (currentDialogUpdate.isPresent()) {
        // The dialog update is exposed as the current batch on its own; the caller's finally
        // clears it.
        context.setCurrentSaveRequestBatch(Arrays.asList(currentDialogUpdate.get()));

        processOneSaveRequest(parsedUiExpression, currentDialogUpdate.get());
      }

      // Read after the updates because a PROFILE save may have flipped the flag.
      boolean isProfilerActive = bindings.get(UiSource.PROFILE.getId()).booleanValue();

      // Metrics are never recalculated for an embedded update; only an embedded source binds it.
      Value embeddedUpdate = bindings.get(EmbeddedUiSource.EMBEDDED_UPDATE);
      boolean isRecalculateMetrics = bindings.get(UiSource.FLOW_RECALCULATE_METRICS).booleanValue()
          && !(embeddedUpdate != null && embeddedUpdate.booleanValue());

      // Called before the first evaluation: it may swap parsedUiExpression, and it returns the
      // parse for the metrics pass or null.
      Parse metricsUiExpression = generateParseTree(isProfilerActive, isRecalculateMetrics);
      Value ui = evaluateUiExpression(parsedUiExpression);

      // A second pass runs when the profiler is on and metrics must be recalculated, or when the
      // profiler was just turned on. Example: was on, still on, recalculation requested: the
      // original parse is evaluated first, its metrics are bound, and then the metrics parse is
      // evaluated.
      if ((isProfilerActive && isRecalculateMetrics) || (isProfilerActive && !wasProfilerActive)) {
        // evaluate again with the collected metrics in the bindings
        bindings.put(UiSource.FLOW_METRICS, uiPerformanceMetrics.toValue());
        // When no metrics parse was kept, as when the profiler has just been turned on, the source
        // supplies the effective expression for the current bindings.
        parsedUiExpression = metricsUiExpression != null ? metricsUiExpression : uiSource
            .getEffectiveUiExpression(bindings);
        ui = evaluateUiExpression(parsedUiExpression);
      }

      return ui;
    }

    private Optional<SaveRequest> getCurrentDialogUpdate() {
      Value dialogIdsValue = context.getBindings().get(UiSource.FLOW_DIALOG_IDS);
      // FLOW_DIALOG_SAVE_REQUESTS must be bound, since getRuntimeValue is called on it before the
      // null check.
      Value dialogUpdatesValue = context.getBindings().get(UiSource.FLOW_DIALOG_SAVE_REQUESTS).getRuntimeValue();

      // No dialog ids or no dialog updates means there is no dialog update to apply.
      if (Value.isNull(dialogUpdatesValue) || Value.isNull(dialogIdsValue)) {
        return Optional.empty();
      }

      Variant[] dialogIds = (Variant[]) dialogIdsValue.getValue();
      if (dialogIds.length == 0) {
        return Optional.empty();
      }

      Value effectiveDialogUpdates = dialogUpdatesValue.getRuntimeValue();
      // Asserts that the runtime value is a dictionary keyed by dialog id, as the lookup below
      // requires.
      Assume.that(AppianTypeLong.DICTIONARY.equals(effectiveDialogUpdates.getLongType()), WRONG_TYPE_FOR_DIALOG_SAVES,
          UiSource.FLOW_DIALOG_SAVE_REQUESTS, effectiveDialogUpdates.getType());

      // the last dialog id is the current dialog
      String currentDialogId = (String)dialogIds[dialogIds.length - 1].getRuntimeValue().getValue();
      Dictionary dialogUpdates = (Dictionary) effectiveDialogUpdates.getValue();

      // Only the update stored for the current dialog is taken; updates for other dialogs in the
      // list are left alone.
      Value currentDialogUpdate = (Value) dialogUpdates.get(currentDialogId);

      // Goes through the CDT SaveRequest so it yields the same kind of request as the CDT-list
      // updates.
      com.torneno.type.cdt.SaveRequest currentDialogSaveRequest =
          new com.torneno.type.cdt.SaveRequest(API.valueToTypedValue(currentDialogUpdate), ts);

      return Optional.of(SaveRequest.generateSaveRequest(currentDialogSaveRequest, context.getParseContext()));
    }

    private Value evaluateUiExpression(Parse uiExpression) throws ScriptException {
      // Each UI evaluation is timed as UI kind and tagged with /eval in the performance log
      // context. The finally block snapshots the metrics before stopping them, runs the validation
      // after-eval step even on failure, and restores the previous log context.
      ReevaluationMetrics.start(ReevaluationMetrics.Kind.UI);
      AppianScriptContextTop topContext = context.getAppianTopParent();
      String previousPerformanceLogContext = topContext.setPerformanceLogContext(topContext.getPerformanceLogContext() + "/eval");
      try {
        return doEvaluation(uiExpression, context);
      } finally {
        uiPerformanceMetrics = ReevaluationMetrics.getSnapshot();
        ReevaluationMetrics.stop(ReevaluationMetrics.Kind.UI);
        validationLifeCycle.onAfterEval(bindings);
        topContext.setPerformanceLogContext(previousPerformanceLogContext);
      }
    }

    /**
     * Profiler turned off: switch to the effective expression for the bindings, bind empty metrics
     * and return null. Still on: keep the current parse for metrics and, when recalculating,
     * evaluate the original parse first. In every other case nothing changes and null is returned,
     * leaving the caller to ask the source.
     */
    protected Parse generateParseTree(boolean isProfilerActive, boolean isRecalculateMetrics) {
      Parse metricsUiExpression = null;
      if (wasProfilerActive && !isProfilerActive) {
        parsedUiExpression = uiSource.getEffectiveUiExpression(bindings);
        bindings.put(UiSource.FLOW_METRICS, Dictionary.empty());
      } else if (wasProfilerActive && isProfilerActive) {
        metricsUiExpression = parsedUiExpression;
        if (isRecalculateMetrics) {
          parsedUiExpression = originalUiExpression;
        }
      }
      return metricsUiExpression;
    }

    private void processOneSaveRequest(Parse uiExpression, SaveRequest update) throws SaveCompleted, ScriptException {
      // An update already marked handled is skipped.
      if (update.isHandled()) {
        return;
      }

      String evalPath = update.getTrapId() + "";

      // A save on an inactive button is announced to the context and the source without evaluating
      // the expression; a dismissal raised meanwhile is absorbed and logged as an offline
      // validation failure.
      if (validationLifeCycle.isInactiveButton(evalPath)) {
        // the button is inactive: signal the save request without evaluating the expression
        SaveRequestEvent saveRequestEvent = new SaveRequestEvent(context, update.getTrapId(), Collections.emptyList());
    
        try {
          context.onSaveRequest();
    
          uiSource.onSaveRequest(saveRequestEvent);
        } catch (DismissalEvent ignore) {
          SailXrayLoggingData.notifyOfflineFormSubmission(OfflineFormSubmissionResult.VALIDATION_FAILURE);
        }
        return;
      }
    
      // Saves to bindings outside the parse domain are applied directly, so the expression is not
      // evaluated for them.
      if (handleProgrammaticallyCreatedSaveRequest(update)) {
        return;
      }
    
      AppianScriptContextTop topContext = context.getAppianTopParent();
      // Tags the save pass with /save; the outer finally restores the previous context and clears
      // the save request.
      String previousPerformanceLogContext = topContext.setPerformanceLogContext(topContext.getPerformanceLogContext() + "/save");
    
      try {
        // Binds the update and its side-effect listener so the expression's save operators act on
        // this request during doSaveEvaluation.
        context.setSaveRequest(update, saveRequestListener(update));
    
        // Delayed executions start empty for each save and are written only when the save ends in
        // a dismissal or a completion.
        context.clearDelayedExecutionContext();
        ReevaluationMetrics.start(ReevaluationMetrics.Kind.SAVE);
        try {
          doSaveEvaluation(uiExpression, context);
        } catch (DismissalEvent dismissalEvent) {
          // Written before the action is examined, so delayed executions are kept even for the
          // profile and validate actions.
          context.writeDelayedExecutions();
          SaveRequestEvent.Action action = dismissalEvent.getAction();
          // PROFILE and VALIDATE dismissals end here without propagating: the first flips the
          // profiler flag, the second resets active requiredness to an empty list.
          if (UiSource.PROFILE.equals(action)) {
            // toggle the profiler
            Id id = UiSource.PROFILE.getId();
            bindings.put(id,
                Type.BOOLEAN.valueOf(bindings.get(id).booleanValue() ? Type.BOOLEAN_FALSE : Type.BOOLEAN_TRUE));
            return;
          } else if (UiSource.VALIDATE.equals(action)) {
            bindings.put(UiSource.FLOW_ACTIVE_REQUIREDNESS, com.torneno.core.expr.portable.Type.LIST_OF_STRING.valueOf(new String[0]));
            return;
          } else if (UiSource.SUBMIT.equals(action)) {
            // Submit first handles file uploads from the dismissal's global context, then
            // continues down the shared dismissal path.
            InlineFileUpload.handleSailFileUploads(dismissalEvent.getGlobalContext());
          }
          SailXrayLoggingData.notifySubmission();
          SailXrayLoggingData.notifyOfflineFormSubmission(OfflineFormSubmissionResult.SUCCEEDED);
          // Every other dismissal is logged as a submission, passed to the source and rethrown,
          // which skips any remaining updates and the UI evaluation.
          uiSource.onDismissalEvent(dismissalEvent, context);
          throw dismissalEvent;
        } catch (com.torneno.process.expression.SaveOperatorRuntimeException e) {
          // A save-operator failure is offered to the source and rethrown only if no listener
          // handled it.
          signalSaveFailed(e, update);
        } catch (SaveCompleted saveCompleted) {
          // A completed save keeps its delayed executions and notifies the source; processing then
          // moves on to the next update.
          context.writeDelayedExecutions();
          uiSource.onSaveCompleted(saveCompleted, context);
        } finally {
          ReevaluationMetrics.stop(ReevaluationMetrics.Kind.SAVE);
        }
      } finally {
        context.setSaveRequest(null, null);
        topContext.setPerformanceLogContext(previousPerformanceLogContext);
      }
    }

    /**
     * Hook for subclasses; by default the UiSource listens to the local side effects of every
     * save.
     */
    protected LocalSideEffectListener saveRequestListener(SaveRequest saveRequest) {
      return uiSource;
    }

    private boolean handleProgrammaticallyCreatedSaveRequest(SaveRequest update) throws SaveCompleted {

      Id assignId = update.getAssignId();

      // Applies only when the assigned id is already bound and is not a parse-domain id.
      if ((Domain.PARSE != assignId.getDomain()) && bindings.containsKey(assignId)) {
        // The assigned id is a bound variable outside the parse domain: apply the save directly to the bindings
        Value<?> oldValue = bindings.get(assignId);
        String sourceId = assignId.getName();
        LocalSideEffect localSideEffect = new LocalSideEffect(sourceId, assignId, oldValue, update.getAssignValue(), context);
        // The source may change the saved value; its result, not the requested value, is what gets
        // bound.
        Value<?> newValue = uiSource.onSave(localSideEffect);
        bindings.put(assignId, newValue);
        // recreate the LocalSideEffect with cloned values
        LocalSideEffect sideEffect = new LocalSideEffect(sourceId, assignId, oldValue == null ? null : oldValue.clone(),
            newValue == null ? null : newValue.clone(), context);
        // Announced to the context and the source after binding, so listeners see the new state.
        context.onSaveRequest();
        SaveRequestEvent saveRequestEvent = new SaveRequestEvent(sideEffect);
        uiSource.onSaveRequest(saveRequestEvent);

        return true;
      }

      return false;
    }

    private List<SaveRequest> toSaveRequestList(TypedValue from) {
      // Null or null-valued updates give an empty immutable list.
      if ((from == null) || (from.getValue() == null)) {
        return Collections.<SaveRequest> emptyList();
      }

      // Accepted shapes: a single deferred save request, a list of them, a SaveRequest CDT list or
      // a NamedTypedValue list; anything else throws with the type's name.
      Long typeId = from.getInstanceType();
      if (AppianTypeLong.DEFERRED.equals(typeId)) {
        SaveRequest saveRequest = (SaveRequest) from.getValue();
        return Collections.singletonList(saveRequest);
      }
      if (AppianTypeLong.LIST_OF_DEFERRED.equals(typeId)) {
        // Unchecked cast; the list is used as it is.
        return (List<SaveRequest>) from.getValue();
      }

      // CDT and named-value lists are recognized by comparing against the list type id of their
      // registered types.
      if (typeId.equals(ts.getTypeByQualifiedName(com.torneno.type.cdt.SaveRequest.QNAME).getList())) {
        return saveRequestCdtToSaveRequestList(from);
      }

      if (typeId.equals(ts.getTypeByQualifiedName(NAMED_VALUE_TYPE_QNAME).getList())) {
        return namedTypeListToSaveRequestsList(from);
      }

      throw new UnsupportedOperationException("Unsupported update list type " + ts.getType(typeId).getName() + " =" + from);
    }

    private List<SaveRequest> namedTypeListToSaveRequestsList(TypedValue from) {
      Facade<TypedValue> ntvListFacade = TvFacade.create(from, ts);
      List<NamedTypedValue> listOfUpdates = Lists.newArrayListWithExpectedSize(ntvListFacade.count());
      for (Facade<TypedValue> ntvFacade : ntvListFacade) {
        // Each element's name comes from its @attributes name field, and its payload from value.
        String name = (String) ntvFacade.valAt("@attributes").valAt("name").value();
        TypedValue value = (TypedValue) ntvFacade.valAt("value").value();
        listOfUpdates.add(new NamedTypedValue(value, name));
      }

      // Lists.transform returns a lazy view, so generateSaveRequest runs each time an element is
      // read, using the context's parse context.
      return Lists.transform(listOfUpdates, new Function<NamedTypedValue, SaveRequest>() {
        @Override
        public SaveRequest apply(NamedTypedValue updateNtv) {
          return SaveRequest.generateSaveRequest(updateNtv, context.getParseContext());
        }

        @Override
        public String toString() {
          return "NamedTypedValue > SaveRequest";
        }

      });
    }

    private List<SaveRequest> saveRequestCdtToSaveRequestList(TypedValue from) {
      // guaranteed to be a SaveRequest CDT list
      Object[] fromRequests = (Object[]) from.getValue();
      List<SaveRequest> to = Lists.newArrayListWithCapacity(fromRequests.length);

      String parseContext = context.getParseContext();
      // Each raw element is rewrapped with the SaveRequest CDT id so the CDT wrapper can read it;
      // unlike the named-value path, this conversion is eager.
      Long saveRequestCdtDatatypeId = ts.getTypeByQualifiedName(com.torneno.type.cdt.SaveRequest.QNAME).getId();
      for (Object fromRequest : fromRequests) {
        to.add(SaveRequest.generateSaveRequest(
            new com.torneno.type.cdt.SaveRequest(new TypedValue(saveRequestCdtDatatypeId, fromRequest), ts), parseContext));
      }
      return to;
    }

    private void signalSaveFailed(com.torneno.process.expression.SaveOperatorRuntimeException saveException, SaveRequest update) {
      // Keyed by the trap id of the update that failed.
      SaveFailedEvent event = new SaveFailedEvent(saveException, update.getTrapId());
      uiSource.onSaveFailed(event, context);

      if (!event.wasHandled()) {
        throw saveException;
      } 
    }

    protected void doSaveEvaluation(Parse uiExpression, AppianScriptContext context) throws ScriptException {
      FeatureContext.beginMethod(UserInterfaceGenerator.class, "doSaveEvaluation");
      // FLOW_IS_EVAL is false during the save pass and set back to true in finally, so expressions
      // can tell a save pass from a display pass even after a failure.
      context.getBindings().put(UiSource.FLOW_IS_EVAL, com.torneno.core.expr.portable.Type.BOOLEAN
          .valueOf(Type.BOOLEAN_FALSE));
      try {
        uiExpression.eval(initialEvalPath, context, false, false);
      } finally {
        context.getBindings().put(UiSource.FLOW_IS_EVAL, com.torneno.core.expr.portable.Type.BOOLEAN
            .valueOf(Type.BOOLEAN_TRUE));
        FeatureContext.endMethod();
      }
    }

    /**
     * @return the value produced by evaluating the UI expression.
     * @throws ScriptException
     */
    protected Value<Record> doEvaluation(Parse uiExpression, AppianScriptContext context) throws ScriptException {
      FeatureContext.beginMethod(UserInterfaceGenerator.class, "doEvaluation");
      try {
        // Unchecked cast of the display result to a record value.
        return (Value<Record>) uiExpression.eval(initialEvalPath, context, false, false);
      } finally {
        FeatureContext.endMethod();
      }
    }

  }
}
