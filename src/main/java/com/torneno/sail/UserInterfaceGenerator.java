package com.torneno.sail;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveFailedEvent;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.RestoreContextEvent;
import com.torneno.core.expr.exceptions.SaveNotFoundEvent;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.fn.task.SubmittedOfflineTaskIds;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SaveRequestConstants;
import com.torneno.core.expr.portable.cdt.UiConfigConstants;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.tree.TimerInterval;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.util.FluentRecord;
import com.torneno.exceptions.EvaluationEpochOverflowException;
import com.torneno.sail.async.AsyncEvaluationCompletionStatusService;
import com.torneno.sail.contracts.NestedUiSourceUpdater;
import com.torneno.sail.contracts.SailFeatureContextTracker;
import com.torneno.sail.contracts.SailFileUploadHandler;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.contracts.SailReevaluationMetricFactory;
import com.torneno.sail.contracts.SailXrayLogger;
import com.torneno.sail.portable.SaveRequestGenerator;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the logic to evaluate the UI expression after applying the given
 * updates.
 */
public class UserInterfaceGenerator {
  private static final Logger LOG = LoggerFactory.getLogger(UserInterfaceGenerator.class);

  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final String DIALOG_OPEN_SAVE_RULE_NAME = "dialogopensave";
  private static final String WRONG_TYPE_FOR_DIALOG_SAVES = "Expected %s to be a Dictionary, but instead it was of type: %s. That should never happen.";
  private static final String NAMED_TYPED_VALUE_NAME_KEY = "name";
  private static final String NAMED_TYPED_VALUE_VALUE_KEY = "value";
  private static final String IS_LOAD_ASYNC_NO_CONTENT_RESPONSE_FT = "ae.ui-flexibility.loadAsyncNoContentResponse.enabled";

  public static final Long ASYNC_NULL_UI_FLAG = -77L;
  public static final QName NAMED_TYPED_VALUE_QNAME = new QName("http://www.appian.com/ae/types/2009",
      "NamedTypedValue");
  public static final String ATTRIBUTES = "@attributes";
  public static final String UPDATE_SUBMITTED_OFFLINE_TASK_ID_ACTION = "sail:update-submitted-offline-tasks";

  /**
   * Contains SAIL actions which can be fired from actions other than user
   * initiated actions
   */
  private static final List<String> NON_USER_ACTIONS = ImmutableList.of(UPDATE_SUBMITTED_OFFLINE_TASK_ID_ACTION);

  private final UiSource uiSource;
  private Parse parsedUiExpression;
  private final AppianScriptContext context;
  private final NestedUiSourceUpdater nestedUiSourceUpdater;
  private final SailXrayLogger sailXrayLogger;
  private final SailFeatureContextTracker sailFeatureContextTracker;

  private final SailFileUploadHandler sailFileUploadHandler;

  private final EvalPath initialEvalPath;

  private final AppianBindings bindings;

  private ReevaluationMetrics.Snapshot uiPerformanceMetrics;
  private final boolean isOfflineForm;
  private final AsyncEvaluationCompletionStatusService asyncEvaluationCompletionStatusService;

  private final List<SaveRequest> updates;

  UserInterfaceGenerator(
      UiSource uiSource,
      SailPreviousUiConfig sailPreviousUiConfig,
      Parse parsedUiExpression,
      AppianScriptContext context,
      NestedUiSourceUpdater nestedUiSourceUpdater,
      SailXrayLogger sailXrayLogger,
      SailFeatureContextTracker sailFeatureContextTracker,
      SailFileUploadHandler sailFileUploadHandler,
      SailReevaluationMetricFactory sailReevaluationMetricFactory) {
    this.uiSource = uiSource;
    this.parsedUiExpression = parsedUiExpression;
    this.context = context;
    this.nestedUiSourceUpdater = nestedUiSourceUpdater;
    this.sailXrayLogger = sailXrayLogger;
    this.sailFeatureContextTracker = sailFeatureContextTracker;
    this.sailFileUploadHandler = sailFileUploadHandler;
    // Computed once and reused as the base path for every batch and dialog evaluation.
    this.initialEvalPath = uiSource.getInitialEvalPath().initializeUserInterfaceGenerator(context);
    this.isOfflineForm = this.uiSource.getSailClientState().forceSerialSaveProcessingForDynamicOffline();
    this.asyncEvaluationCompletionStatusService = this.uiSource.getSailEnvironment().asyncEvaluationCompletionStatusService();

    bindings = context.getBindings();
    uiPerformanceMetrics = sailReevaluationMetricFactory.createSnapshot(ReevaluationMetrics.Kind.UI);
    Value updatesValue = sailPreviousUiConfig == null ? null : sailPreviousUiConfig.getUpdates();

    // record updates only if recording is turned on and there are updates
    try {
      Value shouldRecordValue = context.getBindings().get(UiSourceBindings.FLOW_SHOULD_RECORD_UPDATES);
      if (updatesValue != null && shouldRecordValue != null && shouldRecordValue.booleanValue()) {
        addUpdatesToBindingsIfRecording(context, updatesValue);
      }
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exception thrown calling addUpdatesToBindingsIfRecording", e);
      }
    }

    this.updates = toSaveRequestList(updatesValue, sailPreviousUiConfig);
  }

  /**
   * Appends the given updates to the recorded user updates in the bindings.
   */
  private void addUpdatesToBindingsIfRecording(AppianScriptContext context, Value updatesValue) {
    Value recordedUpdatesValue = context.getBindings().get(UiSourceBindings.FLOW_RECORDED_USER_UPDATES);
    // The whole updates value is stored as one element. For example, 2 recorded entries grow to 3.
    Variant newestUserTriggeredUpdate = new Variant(Type.VARIANT.valueOf(new Variant(updatesValue)));
    Variant[] recordedUserTriggeredUpdatesVariants;
    if (recordedUpdatesValue != null && !recordedUpdatesValue.isNull()) {
      Variant[] previouslyRecordedUpdates = (Variant[]) recordedUpdatesValue.getValue();
      int previousLength = previouslyRecordedUpdates.length;
      recordedUserTriggeredUpdatesVariants = new Variant[previouslyRecordedUpdates.length + 1];
      System.arraycopy(
          previouslyRecordedUpdates,
          0,
          recordedUserTriggeredUpdatesVariants,
          0,
          previousLength);
      recordedUserTriggeredUpdatesVariants[previousLength] = newestUserTriggeredUpdate;
    } else {
      recordedUserTriggeredUpdatesVariants = new Variant[] { newestUserTriggeredUpdate };
    }
    Value<Variant[]> newValue = Type.LIST_OF_VARIANT.valueOf(recordedUserTriggeredUpdatesVariants);
    context.getBindings().set(UiSourceBindings.FLOW_RECORDED_USER_UPDATES, newValue);
  }

  /**
   * Determines whether a save request from the given action can be batched without an up to date
   * validation state: true if there is no action, or the action triggers neither a flow change nor
   * validation.
   */
  private boolean actionDoesNotRequireUpToDateValidationState(SaveRequestEvent.Action action) {
    return action == null || (!action.triggerFlowChange() && !action.triggerValidation());
  }

  final Value generateUserInterface(boolean captureSaveMetrics) {

    // First check that there are updates to evaluate, if there are no updates then this is a page load
    if (updates.isEmpty()) {
      // An empty list is still evaluated, so a page load renders the UI with no saves.
      return generateUserInterface(updates, captureSaveMetrics);
    }

    // if the timer request has no updates to process, the feature is enabled and the client supports the empty response, return empty response
    boolean isLoadAsyncNoContentResponseEnabled = isFeatureEnabled(IS_LOAD_ASYNC_NO_CONTENT_RESPONSE_FT);
    boolean isClientSupportsNoContentResponse = uiSource.getSailClientState().getFeatures().supportsNoContentResponse();
    if (isLoadAsyncNoContentResponseEnabled && isClientSupportsNoContentResponse
        && isTimerRequestWithNoServerUpdates(updates)) {

      // put new 'null' value into UI Config so client will know to ignore the response
      Type uiConfigType = Type.getType(UiConfigConstants.QNAME);
      // Returns without evaluating the UI or advancing the evaluation epoch. The ui field carries
      // ASYNC_NULL_UI_FLAG.
      return uiConfigType.valueOf(
          FluentRecord.create(uiConfigType)
              .put("ui", Type.INTEGER.valueOf(ASYNC_NULL_UI_FLAG.intValue()))
              .put("uriInfo", context.getBindings().get(UiSourceBindings.ENV_URI_INFO))
              .toRecord());
    }

    // The optimization is allowed if the context binding value is true
    final boolean offlineBatchedRequestsOptimizationEnabled = Value.TRUE.equals(context.getBindings()
        .get("offlineBatchedRequestsOptimizationEnabled"));

    if (offlineBatchedRequestsOptimizationEnabled) {
      LOG.info("Batched request optimization for offline forms is enabled");
    }

    if (isOfflineForm) {
      // Reports one less than the number of updates. For example, 3 updates report 2.
      sailXrayLogger.notifyOfflineEvaluationCount(updates.size() - 1);
    }

    // offline forms are processed one update at a time unless the batching optimization is enabled
    if (isOfflineForm && !offlineBatchedRequestsOptimizationEnabled) {
      // Each update gets its own save and full UI evaluation. Only the last UI is returned, but
      // every pass changes the bindings.
      Value ui = null;
      for (SaveRequest update : updates) {
        ui = generateUserInterface(ImmutableList.of(update), captureSaveMetrics);
      }
      return ui;
    }

    Value ui = null;
    List<SaveRequest> currentBatch = new ArrayList<>();

    // Get a map of eval paths to their active action names
    Map<String, String> evalPathToActionName = context.getValidationLifeCycle().getEvalPathToActiveActionName(bindings);

    // Updates are grouped into batches. A run of updates whose action needs no up-to-date
    // validation state is gathered and evaluated together. An update whose action triggers a flow
    // change or validation, or that ends a batch, first flushes the gathered batch and is then
    // evaluated alone. For example, A, B (no action), C (validate) and D give the evaluations [A,
    // B], [C], then [D] at the end.
    for (SaveRequest update : updates) {
      String evalPath = String.valueOf(update.getTrapId());
      SaveRequestEvent.Action action = uiSource.nameToAction.get(evalPathToActionName.get(evalPath));

      // A batch-end marker forces a flush even when the action would allow batching.
      if (actionDoesNotRequireUpToDateValidationState(action) && !update.isBatchEnd()) {
        currentBatch.add(update);
        continue;
      }
      // When a save request comes back that has an action that triggers a flow change or triggers validation,
      // the pending batch is applied and evaluated first, then the triggering save request on its own, so that
      // it is handled with a validation state that reflects the current bindings.

      boolean actionTriggersValidation = action != null && action.triggerValidation();
      if (actionTriggersValidation) {
        // The life cycle id is bumped before the pending batch and this request are evaluated, so
        // both see the new id. For example, 4 becomes 5. The binding must already hold an Integer
        // here.
        int currentLifeCycleId = ((Integer) context.getBindings().get(UiSourceBindings.FLOW_VALIDATION_LIFE_CYCLE_ID).getValue()) + 1;
        // Increment the validation life cycle id
        context.getBindings().set(UiSourceBindings.FLOW_VALIDATION_LIFE_CYCLE_ID, Type.INTEGER.valueOf(currentLifeCycleId));
      }

      if (!currentBatch.isEmpty()) {
        generateUserInterface(ImmutableList.copyOf(currentBatch), captureSaveMetrics);
        currentBatch.clear();
      }
      // Apply this request on its own
      ui = generateUserInterface(ImmutableList.of(update), captureSaveMetrics);
      // Refresh Active Buttons
      evalPathToActionName = context.getValidationLifeCycle().getEvalPathToActiveActionName(bindings);
    }

    // Any trailing batch has not been evaluated yet. If there is one, its UI is returned;
    // otherwise the UI from the last single request is returned.
    return currentBatch.isEmpty() ? ui : generateUserInterface(ImmutableList.copyOf(currentBatch), captureSaveMetrics);
  }

  /**
   * Applies the given updates and then evaluates the UI expression.
   * @param currentBatch the updates to evaluate
   * @param captureSaveMetrics whether save metrics should be captured
   * @return the Value representing the entire UI tree
   */
  private Value generateUserInterface(List<SaveRequest> currentBatch, boolean captureSaveMetrics) {
    String perfLogName = uiSource.getPerformanceLogName();
    String effectivePerfLogName = (perfLogName == null) ? "" : ("/" + perfLogName);

    EvalPath evalPath = initialEvalPath
           .appendPerformanceLogContext(effectivePerfLogName)
           .currentSaveRequestBatch(currentBatch);

    if (captureSaveMetrics && evalPath != null) {
      evalPath = evalPath.captureSaveMetrics();
    }
    context.getValidationLifeCycle().onBeforeEval(bindings);

    // This is computed once, before any update in the batch is applied. Dialogs opened or closed
    // by these updates do not change the filtering until the next batch. The context itself serves
    // as the segment encoder.
    Optional<String> currentDialogCodedEvalPath = getCurrentDialogEvalPath(context);

    SafeTracer tracer = context.getExpressionEnvironment().getTracer();
    try (CloseableSpan span = tracer.createCloseableSpan("Save Activation")) {
      for (SaveRequest update : currentBatch) {
        if (isOfflineForm) {
          com.torneno.core.data.Record worldState = update.getWorldState();
          if (worldState != null) {
            // if there is a clock value in world state, set bindings.eval.startTime to that value
            Value worldStateClock = worldState.getValue("clock");
            // Set before each update, so a later update's clock replaces an earlier one.
            if (!Value.isNull(worldStateClock)) {
              context.getBindings().set(UiSourceBindings.EVAL_START_TIME, worldStateClock);
            }
            // if there is a submittedTaskIds field in world state, set the bindings value
            Value worldStateSubmittedTaskIds = worldState.getValue("submittedTaskIds");
            if (!Value.isNull(worldStateSubmittedTaskIds)) {
              context.getBindings().set(SubmittedOfflineTaskIds.FLOW_SUBMITTED_OFFLINE_TASK_IDS, worldStateSubmittedTaskIds);
            }
          }
        }

        // if there are dialogs open and the update is not for the current open dialog and the target is not a background update
        if (currentDialogCodedEvalPath.isPresent() && !update.doesTrapIdStartWith(currentDialogCodedEvalPath.get())
            && !uiSource.getBooleanSdxBinding("allowBackgroundUpdates", false)) {
          // Then the update is from a component in the background, ignore it.
          if (LOG.isDebugEnabled()) {
            LOG.debug("Update not applied since its source is from a component in the background");
          }
          continue;
        }

        processOneSaveRequest(evalPath, parsedUiExpression, update);
      }

      // apply the pending update of the current dialog, if there is one
      Optional<SaveRequest> currentDialogUpdate = getCurrentDialogUpdate();
      if (currentDialogUpdate.isPresent()) {
        evalPath = initialEvalPath
            .setDialogUiEval(true)
            .appendPerformanceLogContext(effectivePerfLogName + "/dialog")
            .currentSaveRequestBatch(Collections.singletonList(currentDialogUpdate.get()));

        processOneSaveRequest(evalPath, parsedUiExpression, currentDialogUpdate.get());
      }

      if (uiSource.isNestedUiSource()) {
        NestedUiSourceUpdater.EvaluateNestedUiResult evaluateNestedUiResult =
            nestedUiSourceUpdater.updateNestedUiSourceBeforeEvaluation(uiSource);
        if (!evaluateNestedUiResult.shouldEvaluateNestedUi()) {
          // The nested source can replace the whole evaluation. In that case the UI expression is
          // not evaluated here and the returned value is the replacement.
          return evaluateNestedUiResult.getEvaluationReplacement();
        }
      }
    }

    Value ui = evaluateUiExpression(evalPath, parsedUiExpression);
    if (uiSource.isNestedUiSource()) {
      nestedUiSourceUpdater.updateNestedUiSourceAfterEvaluation(uiSource, bindings, uiPerformanceMetrics, ui);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Generated UI: {}", ui);
    }

    return ui;
  }

  /**
   * @return the id of the most recently opened dialog, if there is one
   */
  private Optional<String> getCurrentDialogId() {
    // The last id in FLOW_DIALOG_IDS is the current dialog. A null or empty list means no dialog
    // is open.
    Value dialogIdsValue = context.getBindings().get(UiSourceBindings.FLOW_DIALOG_IDS);
    if (Value.isNull(dialogIdsValue)) {
      return Optional.empty();
    }
    Variant[] dialogIds = (Variant[]) dialogIdsValue.getValue();
    if (dialogIds.length == 0) {
      return Optional.empty();
    }
    return Optional.of((String) dialogIds[dialogIds.length - 1].getRuntimeValue().getValue());
  }

  /**
   * Gets current dialog update if there is one; an empty update if there is not
   *
   * @return the current dialog updates if present, otherwise an empty optional
   */
  private Optional<SaveRequest> getCurrentDialogUpdate() {
    Optional<String> currentDialogId = getCurrentDialogId();
    if (!currentDialogId.isPresent()) {
      return Optional.empty();
    }
    Value dialogUpdatesValue = context.getBindings().get(UiSourceBindings.FLOW_DIALOG_SAVE_REQUESTS).getRuntimeValue();
    if (Value.isNull(dialogUpdatesValue)) {
      return Optional.empty();
    }
    dialogUpdatesValue = dialogUpdatesValue.getRuntimeValue();

    // The current dialog may not have any updates even if dialog updates are present
    assumeThat(
        AppianTypeLong.DICTIONARY.equals(dialogUpdatesValue.getLongType()),
        WRONG_TYPE_FOR_DIALOG_SAVES, UiSourceBindings.FLOW_DIALOG_SAVE_REQUESTS, dialogUpdatesValue.getType());
    Dictionary dialogUpdates = (Dictionary) dialogUpdatesValue.getValue();
    // A dictionary without an entry for the current dialog yields an empty Optional.
    Value currentDialogUpdate = (Value) dialogUpdates.get(currentDialogId.get());
    SaveRequest saveRequest = Value.isNull(currentDialogUpdate) ? null : SaveRequestGenerator.generateSaveRequest(
        (com.torneno.core.data.Record) currentDialogUpdate.getValue(), context, sailXrayLogger, NON_USER_ACTIONS,
        isOfflineForm);
    return Optional.ofNullable(saveRequest);
  }

  /**
   * Gets the eval path for an open dialog if there is one
   *
   * @param evalPathSegmentEncoder used to encode the dialog open save rule name the same way as the
   *                               eval paths of the save requests
   * @return if present, the coded eval path of the InlineDialog. Otherwise an empty optional, meaning either
   * there is no dialog open or the dialog is not from a component on this UI
   */
  private Optional<String> getCurrentDialogEvalPath(EvalPathSegmentEncoder evalPathSegmentEncoder) {
    Optional<String> currentDialogId = getCurrentDialogId();
    if (!currentDialogId.isPresent()) {
      return Optional.empty();
    }
    String codedEvalPath = currentDialogId.get();
    // The rule name is quoted and encoded the same way the save request trap ids are. A null
    // encoding means no dialog filtering.
    String dialogOpenSaveCodedSegment = evalPathSegmentEncoder.encodeEvalPathSegment("\"" + DIALOG_OPEN_SAVE_RULE_NAME + "\"");

    if (dialogOpenSaveCodedSegment == null) {
      return Optional.empty();
    }

    // The coded dialog id is cut at its last dialog-open segment.
    return EvalPath.trimToLast(codedEvalPath, dialogOpenSaveCodedSegment);
  }

  private Value evaluateUiExpression(EvalPath evalPath, Parse uiExpression) {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.UI);
    try {
      return doEvaluation(evalPath.appendPerformanceLogContext("/eval"), uiExpression, context);
    } finally {
      // The snapshot is taken before the UI metric is stopped. onAfterEval pairs with onBeforeEval
      // from generateUserInterface.
      uiPerformanceMetrics = reevaluationMetrics.getSnapshot();
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.UI);
      context.getValidationLifeCycle().onAfterEval(bindings);
    }
  }

  /**
   * Evaluates and applies a single update to a UI.
   */
  private void processOneSaveRequest(EvalPath evalPath, Parse uiExpression, SaveRequest update) throws SaveCompleted {
    // Updates already marked handled are skipped without any metrics or events.
    if (update.isHandled()) {
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Processing Save Request: {}", update);
    }

    String codedEvalPathUpdateTrapId = String.valueOf(update.getTrapId());
    // Check if the source of the save request is an inactive button
    boolean isInactiveButton = context.getValidationLifeCycle().isInactiveButton(codedEvalPathUpdateTrapId);
    if (isInactiveButton) {
      // A click on an inactive button only runs validation. It is never applied as a save.
      handleInactiveButton(update);
      return;
    }

    // Returns true when the save was applied straight to an existing binding. In that case no
    // expression evaluation is needed.
    if (handleProgrammaticallyCreatedSaveRequest(update, evalPath.getCurrentSaveRequestNotNull(), evalPath.getSaveRequest())) {
      return;
    }

    SingleReactionActivationEnforcer singleReactionActivationEnforcer = new SingleReactionActivationEnforcer();
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.SAVE);
    try {
      // Delayed executions left from an earlier request are cleared, so that only this save's are
      // written when it completes.
      context.clearDelayedExecutionContext();
      uiSource.updateLiveBindings(context.getBindings());

      EvalPath effectiveEvalPath = evalPath
            .beforeExternalSideEffectActivationListener(singleReactionActivationEnforcer)
            .appendPerformanceLogContext("/save")
            .localSideEffectListener(uiSource)
            .saveRequest(update);

      // A found save target ends evaluation by throwing SaveCompleted or one of the events caught
      // below. Reaching the next line therefore means no target matched.
      doSaveEvaluation(effectiveEvalPath, uiExpression, context);
      // this method will throw SaveCompleted if the save target was found, so this is the case when no save was found
      // and the save request is just being ignored
      debugLogSaveTargetNotFound(update);
      uiSource.onSaveTargetNotFound();
    } catch (SaveNotFoundEvent e) {
      debugLogSaveTargetNotFound(update);
      uiSource.onSaveTargetNotFound();
    } catch (DismissalEvent e) {
      // onSaveCompleted runs first because handleDismissalEvent may rethrow the dismissal.
      uiSource.onSaveCompleted(e, context, update);
      handleDismissalEvent(e);
    } catch (SaveOperatorRuntimeException e) {
      signalSaveFailed(e, update);
    } catch (RestoreContextEvent e) {
      // The bindings are swapped before onSaveCompleted, so the listener sees the restored state.
      handleRestoreContext(e);
      uiSource.onSaveCompleted(e, context, update);
    } catch (SaveCompleted e) {
      // Delayed executions are written before onSaveCompleted runs, so the listener sees their
      // effects.
      context.writeDelayedExecutions();
      uiSource.onSaveCompleted(e, context, update);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.SAVE);
    }
  }

  /**
   * Runs validation logic for interacting with an inactive button
   */
  private void handleInactiveButton(SaveRequest update) {
    SaveRequestEvent saveRequestEvent = new SaveRequestEvent(context, update.getTrapId(), Collections.emptyList());
    try {
      context.onSaveRequest();
      uiSource.onSaveRequest(saveRequestEvent);
    } catch (DismissalEvent ignore) {
      // A dismissal here is treated as a failed validation and is not rethrown.
      sailXrayLogger.notifyOfflineFormSubmission(SailXrayLogger.OfflineFormSubmissionResult.VALIDATION_FAILURE);
    }
  }

  private void handleRestoreContext(RestoreContextEvent restoreContextEvent) {
    if (uiSource.isNestedUiSource()) {
      throw new UnsupportedOperationException("Restoring the context is not supported in instances of NestedUiSource");
    }

    // Restoring is only possible for the serialized state carried by the event.
    byte[] serializedBindings = (byte[]) restoreContextEvent.getSerializedBindings();

    AppianBindings bindings = uiSource.getUiStateSerializer().getBindingsFromSerializedState(serializedBindings,
        context.getCacheKey(), true);

    // Values that are not serialized would be lost in the restored bindings, so they are carried
    // over from the current bindings before the swap.
    uiSource.copyNonserializedBindingsOnRestoreEvent(context.getBindings(), bindings);

    context.setBindings(bindings, context.getScope());
  }

  private void debugLogSaveTargetNotFound(SaveRequest update) {
    if (!LOG.isDebugEnabled()) {
      return;
    }

    LOG.debug("Save Target not found: {}. (Decoded: {})", update, EvalPath.fromCodedString(context, update.getTrapId()));
  }

  private void handleDismissalEvent(DismissalEvent dismissalEvent) throws DismissalEvent {
    context.writeDelayedExecutions();
    SaveRequestEvent.Action action = dismissalEvent.getAction();

    // Toggle the value binding of the reserved expression variable fn!profile
    if (UiSource.PROFILE.equals(action)) {
      Id id = UiSource.PROFILE.getId();
      // Toggles the flag.
      bindings.set(id, Type.BOOLEAN.valueOf(bindings.get(id).booleanValue() ? Type.BOOLEAN_FALSE : Type.BOOLEAN_TRUE));
      return;
    }

    if (UiSource.VALIDATE.equals(action)) {
      // Reset active requiredness
      bindings.set(UiSourceBindings.FLOW_ACTIVE_REQUIREDNESS, Type.LIST_OF_STRING.valueOf(EMPTY_STRING_ARRAY));
      // Returns without rethrowing, so the remaining updates and the UI evaluation continue.
      return;
    }

    if (UiSource.SUBMIT.equals(action) || UiSource.UPLOAD_FILES.equals(action)) {
      sailFileUploadHandler.handleSailFileUploads(dismissalEvent.getGlobalContext(), null);
      if (UiSource.UPLOAD_FILES.equals(action)) {
        // reset cached uploads on bindings for fn!uploads
        context.getBindings().set(UiSourceBindings.FLOW_UPLOADS, Type.DICTIONARY.valueOf(null));
        // An upload-only action stops here. SUBMIT falls through, notifies and rethrows.
        return;
      }
    }

    sailXrayLogger.notifySubmission();
    sailXrayLogger.notifyOfflineFormSubmission(SailXrayLogger.OfflineFormSubmissionResult.SUCCEEDED);
    uiSource.onDismissalEvent(dismissalEvent, context);
    // Rethrown so that the dismissal propagates out of the whole generation.
    throw dismissalEvent;
  }

  private boolean handleProgrammaticallyCreatedSaveRequest(SaveRequest update, boolean currentSaveRequestNotNull, SaveRequest saveRequest)
      throws SaveCompleted {
    Id assignId = update.getAssignId();

    // Applies the save directly when it targets an existing non-parse binding
    if (Domain.PARSE != assignId.getDomain() && bindings.containsKey(assignId)) {
      Value<?> oldValue = bindings.get(assignId);
      String sourceId = assignId.getName();
      LocalSideEffect localSideEffect = new LocalSideEffect(
          sourceId,
          assignId,
          oldValue,
          update.getAssignValue(),
          context);

      // onSave decides the value actually stored. The event built below reports that stored value,
      // not the raw assign value.
      Value<?> newValue = uiSource.onSave(localSideEffect, currentSaveRequestNotNull, saveRequest);
      bindings.set(assignId, newValue);

      LocalSideEffect sideEffect = new LocalSideEffect(
          sourceId,
          assignId,
          oldValue == null ? null : oldValue.clone(),
          newValue == null ? null : newValue.clone(),
          context);

      context.onSaveRequest();
      SaveRequestEvent saveRequestEvent = new SaveRequestEvent(sideEffect);
      uiSource.onSaveRequest(saveRequestEvent);

      return true;
    }
    return false;
  }

  private List<SaveRequest> toSaveRequestList(Value updates, SailPreviousUiConfig sailPreviousUiConfig) {
    // A null value or null payload means a page load with no updates.
    if (updates == null || updates.getValue() == null) {
      return Collections.emptyList();
    }

    Long typeId = updates.getLongType();
    // Four shapes are accepted: a single deferred request, a list of deferred requests, a list of
    // SaveRequest CDTs, and a list of NamedTypedValues. Any other type throws.
    if (Type.DEFERRED.getTypeId().equals(typeId)) {
      SaveRequest saveRequest = (SaveRequest) updates.getValue();
      return Collections.singletonList(saveRequest);
    }
    else if (Type.LIST_OF_DEFERRED.getTypeId().equals(typeId)) {
      Object[] saveRequests = (Object[]) sailPreviousUiConfig.getUpdates().getValue();
      List<SaveRequest> saveRequestList = new ArrayList<SaveRequest>();
      for (Object saveRequest : saveRequests) {
        saveRequestList.add((SaveRequest) saveRequest);
      }
      return saveRequestList;
    } else if (typeId.equals(Type.getType(SaveRequestConstants.QNAME).listOf().getTypeId())) {
      return saveRequestCdtToSaveRequestList(updates);
    } else if (typeId.equals(Type.getType(NAMED_TYPED_VALUE_QNAME).listOf().getTypeId())) {
      return namedTypeListToSaveRequestsList(updates);
    }

    throw new UnsupportedOperationException("Unsupported update list type " + Type.getType(typeId).getTypeName() + " =" + updates);
  }

  private List<SaveRequest> namedTypeListToSaveRequestsList(Value from) {
    com.torneno.core.data.Record[] ntvs = (com.torneno.core.data.Record[]) from.getValue();
    List<SaveRequest> listOfSaves = new ArrayList<>(ntvs.length);
    for (com.torneno.core.data.Record record : ntvs) {
      // The attributes are a record nested inside the record
      com.torneno.core.data.Record attribute = (com.torneno.core.data.Record) record.getValue(ATTRIBUTES).getValue();
      String saveInto = (String) attribute.get(NAMED_TYPED_VALUE_NAME_KEY);
      Value update = record.getValue(NAMED_TYPED_VALUE_VALUE_KEY);
      SaveRequest saveRequest = SaveRequest.createSaveRequest(saveInto, Devariant.devariant(update), context);
      listOfSaves.add(saveRequest);
    }
    return listOfSaves;
  }

  private List<SaveRequest> saveRequestCdtToSaveRequestList(Value<com.torneno.core.data.Record[]> from) {
    com.torneno.core.data.Record[] fromRequests = from.getValue();

    List<SaveRequest> to = new ArrayList<>(fromRequests.length);
    for (com.torneno.core.data.Record fromRequest : fromRequests) {
      SaveRequest transformedSaveRequest = SaveRequestGenerator.generateSaveRequest(fromRequest, context, sailXrayLogger, NON_USER_ACTIONS, isOfflineForm);
      to.add(transformedSaveRequest);
    }

    return to;
  }

  private void signalSaveFailed(SaveOperatorRuntimeException saveException, SaveRequest update) {
    SaveFailedEvent event = new SaveFailedEvent(saveException, update.getTrapId());
    uiSource.onSaveFailed(event, context);
    // The exception is rethrown only when no listener marked the event handled.
    if (!event.wasHandled()) {
      throw saveException;
    }
  }

  private void doSaveEvaluation(EvalPath evalPath, Parse uiExpression, AppianScriptContext context) {
    sailFeatureContextTracker.trackMethod(UserInterfaceGenerator.class, "doSaveEvaluation", () -> {
      // FLOW_IS_EVAL is false only while a save is being evaluated. The finally restores true even
      // when SaveCompleted is thrown, which is the normal outcome.
      context.getBindings().set(UiSourceBindings.FLOW_IS_EVAL, Value.FALSE);
      try {
        updateEvaluationEpoch(context.getBindings());
        uiExpression.eval(evalPath, context, false, false);
      } finally {
        context.getBindings().set(UiSourceBindings.FLOW_IS_EVAL, Value.TRUE);
      }
    });
  }

  private Value<com.torneno.core.data.Record> doEvaluation(EvalPath evalPath, Parse uiExpression, AppianScriptContext context) {
    updateEvaluationEpoch(context.getBindings());

    return sailFeatureContextTracker.trackMethod(UserInterfaceGenerator.class, "doEvaluation", () -> uiExpression.eval(evalPath, context, false, false));
  }

  /**
   * Every save evaluation and every UI evaluation advances the epoch. For example, a batch of two
   * saves followed by the UI evaluation raises it by 3. An unset binding starts at 1.
   */
  private void updateEvaluationEpoch(AppianBindings bindings) {
    try {
      Value evaluationEpochValue = bindings.get(UiSourceBindings.FLOW_EVALUATION_EPOCH);

      int evaluationEpoch = 1;
      if (evaluationEpochValue != null) {
        // At Integer.MAX_VALUE, addExact throws. The error is rethrown as
        // EvaluationEpochOverflowException instead of letting the epoch wrap to a negative value.
        evaluationEpoch = StrictMath.addExact(evaluationEpochValue.intValue(), 1);
      }
      bindings.set(UiSourceBindings.FLOW_EVALUATION_EPOCH, Type.INTEGER.valueOf(evaluationEpoch));
      return;
    } catch (ArithmeticException e) {
      throw new EvaluationEpochOverflowException(e);
    }
  }

  /**
   * True only when every update either has no full save or is an async poll. There must also be
   * previous async evaluation keys, a status service, at least one key, and none of those
   * evaluations finished.
   */
  protected boolean isTimerRequestWithNoServerUpdates(List<SaveRequest> updates) {
    for (SaveRequest update : updates) {
      // An update without a full save is skipped first, which is also the precondition for
      // isAsyncPollingRequest.
      if (update.getFullSave() == null || isAsyncPollingRequest(update)) {
        continue;
      }
      // an update that is neither without a full save nor async polling is not just a timer
      return false;
    }

    Value<?> asyncEvalKeysValue = context.getBindings().get(UiSourceBindings.FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT);

    if (Value.isNull(asyncEvalKeysValue)) {
      return false;
    }

    if (asyncEvaluationCompletionStatusService == null) {
      return false;
    }

    // true only while none of the previous async evaluations have finished
    String[] asyncEvalKeys = Optional.ofNullable((String[]) Type.LIST_OF_STRING.castStorage(asyncEvalKeysValue, context)).orElse(EMPTY_STRING_ARRAY);
    return asyncEvalKeys.length > 0
        && !asyncEvaluationCompletionStatusService.anyAsyncTaskFinished(asyncEvalKeys);
  }

  private boolean isAsyncPollingRequest(SaveRequest saveRequest) {
    // A poll is recognized by the label of its full save matching the async timer name.
    return Type.STRING.valueOf(TimerInterval.ASYNC_TIMER.getName()).equals(saveRequest.getFullSave().getValue("label"));
  }

  /**
   *
   * @return false if the feature flag is disabled or the call to evaluate the feature flag fails on the server
   *
   */
  private boolean isFeatureEnabled(String feature) {
    try {
      Evaluable isFeatureEnabledFunction = context.getExpressionEnvironment().getFunctionRepository()
          .getFunction("a!isFeatureEnabled", FunctionRepository.SearchMode.ANY);
      if (isFeatureEnabledFunction == null) {
        return false;
      }
      // A fresh top-level context is used rather than the UI context, so the check does not touch
      // the UI bindings.
      AppianScriptContextTop scriptContext = AppianScriptContextBuilder.init().buildTop();
      Value isFeatureEnabled = isFeatureEnabledFunction.eval(
          EvalPath.init().insideSystemRule(true), new String[] { "feature"},
          new Value[] { Type.STRING.valueOf(feature)},
          scriptContext);
      // A null result counts as disabled.
      return !Value.isNull(isFeatureEnabled) && isFeatureEnabled.booleanValue();
    } catch (ScriptException | RuntimeException e) {
      // Any failure counts as disabled and is only logged.
      LOG.error("isFeatureEnabled call failed with error for: " + feature);
      return false;
    }
  }

  private static void assumeThat(boolean predicate, String message, Object... args) {
    if (!predicate) {
      // The message is formatted with the given arguments and thrown as IllegalStateException.
      throw new IllegalStateException(String.format(message, args));
    }
  }

}
