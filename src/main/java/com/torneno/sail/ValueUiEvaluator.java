/*
 * Runs one SAIL UI evaluation or reevaluation to a Value<Record> and stores the bindings left in
 * the script context so the next request can resume from them. Each path takes source bindings
 * (initial or restored), parses the UI expression, copies the non-save bindings into effective
 * bindings, fetches any lazily discovered ids, builds a root context, generates the UI, extracts
 * serializable bindings, stores them and hands the result to UiSource.onUiResult. The portable
 * path, eval(Expression) and the three-argument reeval, uses the contracts serializer, the Xray
 * logger and UserInterfaceGenerator. The server path, eval() and reeval(UiConfigLike), uses
 * UiStateSerializer, TransactionalEvaluator and the abstract hooks. Each constructor fills only
 * its own path's collaborators and leaves the other path's fields null, so an instance must only
 * be driven through the path it was built for.
 */
package com.torneno.sail;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.Constants;
import com.torneno.core.data.Record;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.evaluationstatus.SailEndpointData;
import com.torneno.core.expr.AppianBindingsTop;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.DiscoveryHistogramMetric;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.ProcessDataDependencyVisitor;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.sail.UiSource.DesignerAndWrapperParses;
import com.torneno.sail.contracts.NestedUiSourceUpdater;
import com.torneno.sail.contracts.SailFeatureContextTracker;
import com.torneno.sail.contracts.SailFileUploadHandler;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.contracts.SailReevaluationMetricFactory;
import com.torneno.sail.contracts.SailServiceContextFactory;
import com.torneno.sail.contracts.SailXrayLogger;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.UiConfigLike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates a SAIL UI expression into a Value<Record> and stores the resulting bindings through
 * the UiStateSerializer, so a later reevaluation can resume from them.
 *
 * Template for one UI evaluation: subclasses build the root context and run the expression, while
 * this class prepares bindings, serializes the resulting state and hands everything to the
 * UiSource.
 */
abstract class ValueUiEvaluator extends UiEvaluator<Value<Record>> {
    private static final Logger LOG = LoggerFactory.getLogger(ValueUiEvaluator.class);
    /**
     * Service context resolved once per evaluator and shared by all its evaluations: it feeds the
     * context builders, the discovery session (its locale and time zone) and the stored user uuid
     * binding.
     */
    private final ServiceContext sc;
    /**
     * Portable-path state store: it issues cache keys, snapshots bindings for undo/redo, restores
     * them, stores state and clears it by cache key; null on the server path.
     */
    private final com.torneno.sail.contracts.UiStateSerializer contractsUiStateSerializer;
    private final SafeTracer tracer;
    private final SailXrayLogger sailXrayLogger;
    private final NestedUiSourceUpdater nestedUiSourceUpdater;
    private final SailFileUploadHandler sailFileUploadHandler;
    private final SailReevaluationMetricFactory sailReevaluationMetricFactory;
    /**
     * Server-path store that turns bindings into an encrypted context string and back; protected
     * so subclasses can reach it; null on the portable path.
     */
    protected final UiStateSerializer uiStateSerializer;
    /**
     * Runs the server-path reevaluation and its serialization as one unit and returns a
     * Reevaluation holding result, bindings and encrypted context; null on the portable path.
     */
    private final TransactionalEvaluator transactionalEvaluator;

    /**
     * Portable-path constructor, reachable only through the nested PortableValueUiEvaluator;
     * uiSource must be non-null because its serializer is read straight away.
     */
    private ValueUiEvaluator(
            UiSource uiSource,
            SafeTracer tracer,
            NestedUiSourceUpdater nestedUiSourceUpdater,
            SailXrayLogger sailXrayLogger,
            SailFeatureContextTracker sailFeatureContextTracker,
            SailServiceContextFactory sailServiceContextFactory,
            SailFileUploadHandler sailFileUploadHandler,
            SailReevaluationMetricFactory sailReevaluationMetricFactory) {
        super(uiSource, sailFeatureContextTracker);
        this.contractsUiStateSerializer = uiSource.getUiStateSerializer();
        this.tracer = tracer;
        this.nestedUiSourceUpdater = nestedUiSourceUpdater;
        this.sailXrayLogger = sailXrayLogger;
        // The factory picks the service context for this ui source, so every evaluation this
        // instance runs uses the same user and locale.
        this.sc = sailServiceContextFactory.getCurrentEvaluationServiceContext(uiSource);
        this.sailFileUploadHandler = sailFileUploadHandler;
        this.sailReevaluationMetricFactory = sailReevaluationMetricFactory;
        // The server path's serializer and transactional evaluator stay unset here.
        this.uiStateSerializer = null;
        this.transactionalEvaluator = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using StateSerializer " + contractsUiStateSerializer.getClass().getName());
        }
    }

    /**
     * Server-path constructor for subclasses in this package; the service context comes from
     * getServiceContext, which switches to a separate user context when the ui source names an
     * override user.
     */
    ValueUiEvaluator(UiSource uiSource, TransactionalEvaluator transactionalEvaluator,
            UiStateSerializerFactory uiStateFactory, ServiceContextProvider serviceContextProvider, TypeService ts) {
        super(uiSource, ts);
        this.sc = getServiceContext(serviceContextProvider, uiSource);
        this.uiStateSerializer = uiStateFactory.getUiStateSerializer();
        this.transactionalEvaluator = transactionalEvaluator;
        // The portable path's collaborators stay unset here.
        this.contractsUiStateSerializer = null;
        this.tracer = null;
        this.nestedUiSourceUpdater = null;
        this.sailXrayLogger = null;
        this.sailFileUploadHandler = null;
        this.sailReevaluationMetricFactory = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using StateSerializer " + uiStateSerializer.getClass().getName());
        }
    }

    /**
     * Only factory for the portable evaluator; its server hooks all throw, so callers must use
     * eval(Expression) and reeval(Expression, SailPreviousUiConfig, boolean).
     */
    static ValueUiEvaluator createUiEvaluator(
            UiSource uiSource,
            SafeTracer tracer,
            NestedUiSourceUpdater nestedUiSourceUpdater,
            SailXrayLogger sailXrayLogger,
            SailFeatureContextTracker sailFeatureContextTracker,
            SailServiceContextFactory sailServiceContextFactory,
            SailFileUploadHandler sailFileUploadHandler,
            SailReevaluationMetricFactory sailReevaluationMetricFactory) {
        return new PortableValueUiEvaluator(
                uiSource,
                tracer,
                nestedUiSourceUpdater,
                sailXrayLogger,
                sailFeatureContextTracker,
                sailServiceContextFactory,
                sailFileUploadHandler,
                sailReevaluationMetricFactory);
    }

    /**
     * The portable evaluator. It runs through eval(Expression) and reeval(Expression, ..), so the
     * hooks of the server path (eval() and reeval(UiConfigLike)) are never called on it.
     */
    private static final class PortableValueUiEvaluator extends ValueUiEvaluator {
        /**
         * Shared message for the four overrides below, each of which throws
         * UnsupportedOperationException with it.
         */
        private static final String SERVER_PATH_ONLY = "Only the server evaluators build contexts for eval() and reeval(UiConfigLike)";

        private PortableValueUiEvaluator(
                UiSource uiSource,
                SafeTracer tracer,
                NestedUiSourceUpdater nestedUiSourceUpdater,
                SailXrayLogger sailXrayLogger,
                SailFeatureContextTracker sailFeatureContextTracker,
                SailServiceContextFactory sailServiceContextFactory,
                SailFileUploadHandler sailFileUploadHandler,
                SailReevaluationMetricFactory sailReevaluationMetricFactory) {
            super(uiSource, tracer, nestedUiSourceUpdater, sailXrayLogger, sailFeatureContextTracker,
                    sailServiceContextFactory, sailFileUploadHandler, sailReevaluationMetricFactory);
        }

        /**
         * The four server-path hooks satisfy the abstract declarations; reaching any of them (for
         * example through eval()) ends that call with UnsupportedOperationException.
         */
        @Override
        protected AppianScriptContextTop buildContextForFirstEvaluation(AppianBindings effectiveBindings) {
            throw new UnsupportedOperationException(SERVER_PATH_ONLY);
        }

        @Override
        protected AppianScriptContextTop buildContextForReEvaluation(AppianBindings effectiveBindings,
                String encryptedContext) {
            throw new UnsupportedOperationException(SERVER_PATH_ONLY);
        }

        @Override
        protected Value<?> doFirstEvaluation(Parse parsedUiExpression, Parse designerUiExpression,
                AppianScriptContextTop context) {
            throw new UnsupportedOperationException(SERVER_PATH_ONLY);
        }

        @Override
        protected Value<?> doReEvaluation(UiConfigLike uiConfig, String sourceEncryptedContext, Parse parsedUiExpression,
                Parse designerUiExpression, AppianScriptContextTop context) {
            throw new UnsupportedOperationException(SERVER_PATH_ONLY);
        }
    }

    @Override
    protected Value<Record> eval(Expression expression) {
        // A null previous config marks a plain initial load; the private overload is also reached
        // from reeval when stored bindings cannot be found, and then gets the client's config
        // instead.
        return eval(expression, null);
    }

    private Value<Record> eval(Expression expression, SailPreviousUiConfig sailPreviousUiConfig) {
        // Tells the Xray logger this request is an initial load before any evaluation work begins.
        sailXrayLogger.notifyInitialLoad();
        AppianBindings sourceBindings = uiSource.getInitialBindings();
        // A fresh cache key is put on the source bindings first, so getCacheKey(sourceBindings)
        // copies it onto the effective bindings and the stored state later ends up under the
        // context's key.
        sourceBindings.setCacheKey(contractsUiStateSerializer.initCacheKey());

        // Serialize the source bindings up front, but only when the client supports undo/redo
        boolean shouldCreateSerializedSourceBindings = uiSource.getSailClientState().supportsUndoRedo();
        // The snapshot is taken before evaluation can change the bindings; it stays null when the
        // client lacks undo/redo and is passed to the context as its source serialized bindings.
        byte[] sourceSerializedBindings = shouldCreateSerializedSourceBindings
                ? contractsUiStateSerializer.serializeBindingsForUndoRedo(sourceBindings)
                : null;

        ExpressionEnvironment expressionEnvironment = uiSource.getExpressionEnvironment();
        // The designer parse feeds dependency discovery and offline data generation, while the
        // wrapper parse is the one actually evaluated; both are scanned for lazy dependencies.
        DesignerAndWrapperParses designerAndWrapperParses =
                uiSource.getEffectiveUiExpression(expression, sourceBindings, tracer, expressionEnvironment);
        AppianScriptContextTop context = buildContextForEvaluationBasedOnParsedUiExpression(
                designerAndWrapperParses, sourceBindings, sourceSerializedBindings, uiSource.getSaveEncryptionSalt(),
                expressionEnvironment);

        // Marks the context as an initial evaluation; reeval calls notifySubsequentReevaluation
        // instead.
        context.notifyInitialEvaluation();

        EvaluationStatusService evaluationStatusService = context.getExpressionEnvironment()
                .getEvaluationStatusService();
        SailEndpointData sailEndpointData = sailXrayLogger.getSailEndpointData();

        // Stays null unless this is a dynamic offline initial evaluation; it is later passed to
        // updateResponseWithOfflineData.
        TopLevelDiscoveryBindings offlineDiscoveryBindings = null;

        // If dynamic offline is supported, and we're on a first eval, then pre-populate the offline data points
        // in the context
        boolean isDynamicOfflineInitialEval = DynamicOfflineInitialEvaluationUtils.isDynamicOfflineInitialEval(
                sailPreviousUiConfig, context, uiSource);
        if (isDynamicOfflineInitialEval) {
            // The cast requires the ui source to implement DynamicOfflineSupport whenever the
            // check above is true; otherwise a ClassCastException ends the evaluation.
            DynamicOfflineDataGenerator dynamicOfflineDataGenerator = ((DynamicOfflineSupport) uiSource)
                    .getDynamicOfflineDataGenerator();
            offlineDiscoveryBindings = dynamicOfflineDataGenerator
                    .getDiscoveryBindings(designerAndWrapperParses.getDesignerParse());
            // Offline bindings go into the context before evaluation starts so the expression can
            // read them.
            DynamicOfflineInitialEvaluationUtils.setPreEvaluationOfflineBindings(context, offlineDiscoveryBindings);
        }

        // The evaluation status id is recorded on the reevaluation metrics and later stored in the
        // serialized bindings under FLOW_ES_ID.
        String esId = evaluationStatusService.startEvaluation(context, sailEndpointData);
        context.getExpressionEnvironment().getReevaluationMetrics().setEsId(esId);
        Value<Record> rawResponse;
        // The catch runs before the finally, so the memory snapshot is read while the evaluation
        // is still registered, then stopEvaluation runs on success and on every failure.
        try {
            rawResponse = doFirstEvaluation(designerAndWrapperParses.getWrapperParse(), context);
            // Runs only after a successful generation and before bindings are extracted, letting
            // the ui source adjust the context that will be stored.
            uiSource.onBeforeContextSerialization(context);
        } catch (ExpressionRuntimeException e) {
            ESMemorySnapshot memorySnapshot = evaluationStatusService.getMemorySnapshot(esId);
            throw e.withEvaluationStatusSnapshot(memorySnapshot);
        } finally {
            evaluationStatusService.stopEvaluation(esId);
        }
        // Extraction happens after stopEvaluation; the cache key is copied from the context so
        // setState stores under the key used for this evaluation.
        AppianBindings serializableBindings = extractSerializableBindings(uiSource, context, sc, esId);
        serializableBindings.setCacheKey(context.getCacheKey());
        ContextContainer contextContainer = contractsUiStateSerializer.setState(serializableBindings);

        // On initial load with dynamic offline, add the offline data points to the response. This doesn't interfere
        // with the stored context.
        Value<Record> response = isDynamicOfflineInitialEval
                ? DynamicOfflineInitialEvaluationUtils.updateResponseWithOfflineData(
                        rawResponse,
                        context,
                        designerAndWrapperParses,
                        offlineDiscoveryBindings,
                        (DynamicOfflineSupport) uiSource)
                : rawResponse;
        return uiSource.onUiResult(sailPreviousUiConfig, response, contextContainer, serializableBindings, context);
    }

    /**
     * Creates an expression script context that we can use to evaluate the UI expression. This process involves
     * fetching any lazy-loaded data referenced by the expression before building the context.
     */
    private AppianScriptContextTop buildContextForEvaluationBasedOnParsedUiExpression(
            DesignerAndWrapperParses designerAndWrapperParses,
            AppianBindings sourceBindings,
            byte[] sourceSerializedBindings,
            String saveEncryptionSalt,
            ExpressionEnvironment expressionEnvironment) {
        // Data retrieval: fetch lazy bindings required for the expression
        AppianBindingsTop effectiveBindings = getDataForExpressions(
                designerAndWrapperParses,
                sourceBindings,
                uiSource.defaultDomain,
                sc,
                expressionEnvironment);
        effectiveBindings.setCacheKey(getCacheKey(sourceBindings));
        return buildContextForEvaluation(
                effectiveBindings,
                sourceSerializedBindings,
                saveEncryptionSalt,
                expressionEnvironment);
    }

    /**
     * Prefers the key on the bindings and falls back to the ui source's key; for example a stored
     * key "k" is returned as is, while a null key yields uiSource.getCacheKey().
     */
    private String getCacheKey(AppianBindings sourceBindings) {
        String cacheKey = sourceBindings.getCacheKey();
        if (cacheKey == null) {
            cacheKey = uiSource.getCacheKey();
        }
        return cacheKey;
    }

    /**
     * Attempts to reevaluate the UI. If successful, it creates a serializable state container with the new UI ready
     * to be sent to the client.
     *
     * @param uiConfig the client-version of serializable state sent to us from the client tier.
     * @param expression the UI expression to evaluate.
     * @return the UI result produced by the ui source.
     */
    @Override
    protected Value<Record> reeval(Expression expression, SailPreviousUiConfig uiConfig, boolean captureSaveMetrics) {
        AppianBindings sourceBindings;
        byte[] serializedBindingsForUndoRedoSupport;

        // With a client context the bindings are restored from the serializer; without one the
        // initial bindings are used, as on a first load.
        boolean hasContext = hasContext(uiConfig);
        boolean supportsUndoRedo = uiSource.getSailClientState().supportsUndoRedo();
        if (hasContext) {
            // Wraps the client's context value so the serializer can look up the stored bindings
            // and, when undo/redo is on, their serialized form.
            ContextContainer contextContainer = ContextContainer.of(uiConfig.getContext());
            // Data retrieval: get the deserialized bindings and the serialized bindings stored between reevaluations.
            RetrievedBindingsContainer rbc =
                    contractsUiStateSerializer.retrieveBindingsContainer(contextContainer, supportsUndoRedo);
            // Stored bindings can be missing, for example after a cache entry is gone; the request
            // then falls back to a full initial evaluation, keeping the client's config for
            // onUiResult.
            if (rbc == null) {
                LOG.error("Unable to find bindings for uiSource. Using initial bindings...");
                return eval(expression, uiConfig);
            }
            sourceBindings = rbc.getAppianBindings();
            serializedBindingsForUndoRedoSupport = rbc.getSerializedBindings();
        } else {
            // Handle where no context is given from the client
            sourceBindings = uiSource.getInitialBindings();
            // Only stateful SAIL gets a new cache key here; otherwise the initial bindings keep
            // whatever key they carry and getCacheKey falls back to the ui source's key when it is
            // null.
            if (uiSource.shouldUseStatefulSail()) {
                // Assign a new cache key
                sourceBindings.setCacheKey(contractsUiStateSerializer.initCacheKey());
            }

            // Same undo/redo rule as on initial load: a snapshot of the source bindings only when
            // the client supports it, else null.
            if (supportsUndoRedo) {
                serializedBindingsForUndoRedoSupport =
                        contractsUiStateSerializer.serializeBindingsForUndoRedo(sourceBindings);
            } else {
                serializedBindingsForUndoRedoSupport = null;
            }
        }

        // Live bindings are refreshed on the restored or initial bindings before the first-eval
        // flag is set to false, so expressions reading that flag see a reevaluation.
        uiSource.updateLiveBindings(sourceBindings);
        sourceBindings.set(UiSourceBindings.FLOW_IS_FIRST_EVAL, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));

        // Use the salt stored in the bindings if present, otherwise the ui source's salt.
        Value saveEncryptionSaltValue = sourceBindings.remove(AppianBindings.SAVE_ENCRYPTION_SALT);
        String saveEncryptionSalt = !Value.isNull(saveEncryptionSaltValue) ?
                (String) saveEncryptionSaltValue.getValue() :
                uiSource.getSaveEncryptionSalt();

        // Parse the UI expression, fetch the lazy bindings it references and build the context
        ExpressionEnvironment expressionEnvironment = uiSource.getExpressionEnvironment();
        DesignerAndWrapperParses designerAndWrapperParses =
                uiSource.getEffectiveUiExpression(expression, sourceBindings, tracer, expressionEnvironment);
        // Same data retrieval and context build as on initial load, but using the salt and
        // undo/redo snapshot chosen above.
        AppianBindingsTop effectiveBindings = getDataForExpressions(
                designerAndWrapperParses,
                sourceBindings,
                uiSource.defaultDomain,
                sc,
                expressionEnvironment);
        effectiveBindings.setCacheKey(getCacheKey(sourceBindings));
        AppianScriptContextTop context = buildContextForEvaluation(
                effectiveBindings,
                serializedBindingsForUndoRedoSupport,
                saveEncryptionSalt,
                expressionEnvironment);

        // Runs after the context exists because the user uuid provider comes from its expression
        // environment; a stored uuid that does not match the current user ends the request with an
        // Unauthorized error.
        if (uiSource.shouldValidateSerializedContextUserUuid()) {
            validateAndRemoveUserUuidInBindings(context.getExpressionEnvironment().getUserUuidProvider(),
                    sourceBindings);
        }

        context.notifySubsequentReevaluation();
        // The ui source adopts the context's validation life cycle for the rest of this request.
        uiSource.setValidationLifeCycle(context.getValidationLifeCycle());

        // Execute the UI expression and track the evaluation status
        EvaluationStatusService evaluationStatusService =
                context.getExpressionEnvironment().getEvaluationStatusService();
        SailEndpointData sailEndpointData = sailXrayLogger.getSailEndpointData();
        String esId = evaluationStatusService.startEvaluation(context, sailEndpointData);
        // The outer try catches DismissalEvent thrown by generation, by
        // onBeforeContextSerialization or by onUiResult; the inner try mirrors initial load's
        // snapshot-then-stop handling.
        try {
            Value<Record> result;
            try {
                result = doReEvaluation(uiConfig, designerAndWrapperParses.getWrapperParse(), context,
                        captureSaveMetrics);
                uiSource.onBeforeContextSerialization(context);
            } catch (ExpressionRuntimeException e) {
                ESMemorySnapshot memorySnapshot = evaluationStatusService.getMemorySnapshot(esId);
                throw e.withEvaluationStatusSnapshot(memorySnapshot);
            } finally {
                evaluationStatusService.stopEvaluation(esId);
            }
            AppianBindings serializableBindings = extractSerializableBindings(uiSource, context, sc, esId);
            serializableBindings.setCacheKey(context.getCacheKey());
            ContextContainer contextContainer = contractsUiStateSerializer.setState(serializableBindings);
            return uiSource.onUiResult(uiConfig, result, contextContainer, serializableBindings, context);
        } catch (DismissalEvent de) {
            if (uiSource.shouldSetStateOnDismissal()) {
                AppianBindings serializableBindings = extractSerializableBindings(uiSource, context, sc, esId);
                contractsUiStateSerializer.setState(serializableBindings);
            }
            contractsUiStateSerializer.clearState(context.getCacheKey());
            throw de;
        }
    }

    /**
     * Removes the stored user uuid whether or not it matches and returns the removed value; a
     * missing or null uuid passes without any check, while a non-null one must match the current
     * user.
     */
    public static Value validateAndRemoveUserUuidInBindings(UserUuidProvider userUuidProvider,
            AppianBindings bindings) {
        Value userUuid = bindings.remove(AppianBindings.PARSE_USER_UUID);
        if (!Value.isNull(userUuid) && !userUuidProvider.isMatching(userUuid.toString())) {
            throw new AppianRuntimeException(ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Unauthorized");
        }
        return userUuid;
    }

    /**
     * Package-level builder shared by both portable paths; sourceSerializedBindings is the
     * undo/redo snapshot or null, and all ui source collaborators (side-effect listener,
     * validation life cycle, performance row holder) are read fresh on each call.
     */
    AppianScriptContextTop buildContextForEvaluation(
            AppianBindingsTop effectiveBindings,
            Object sourceSerializedBindings,
            String saveEncryptionSalt,
            ExpressionEnvironment expressionEnvironment) {
        Optional<ExternalSideEffectListener> optionalExternalSideEffectListener =
                uiSource.getExternalSideEffectListener();
        ValidationLifeCycle validationLifeCycle = uiSource.getValidationLifeCycle();
        AppianScriptContextBuilder builder = AppianScriptContextBuilder.init()
                .bindings(effectiveBindings)
                .sourceSerializedBindings(sourceSerializedBindings)
                .serviceContext(this.sc)
                .domain(uiSource.defaultDomain)
                .name(getClass().getSimpleName())
                .addExternalSideEffectListener(optionalExternalSideEffectListener)
                .setValidationLifeCycle(validationLifeCycle)
                .setPagePerformanceLogRowHolder(uiSource.getPagePerformanceLogRowHolder())
                .saveEncryptionSalt(saveEncryptionSalt)
                .expressionEnvironment(expressionEnvironment);

        // Clients that need save processing serialized for dynamic offline force the whole context
        // into serial evaluation.
        if (uiSource.getSailClientState().forceSerialSaveProcessingForDynamicOffline()) {
            builder.forceSerialEvaluation();
        }

        Optional<EvalPathSegmentEncoder> evalPathSegmentEncoder =
                uiSource.getEvalPathSegmentEncoder();
        // The encoder is set only when the ui source supplies one; otherwise the builder keeps its
        // own default.
        evalPathSegmentEncoder.ifPresent(builder::evalPathSegmentEncoder);

        return builder.buildTop();
    }

    /**
     * Generates the UI for a first load with an empty previous config and save metrics capture
     * turned off.
     */
    private Value<Record> doFirstEvaluation(
            Parse parsedUiExpression,
            AppianScriptContextTop context) {
        com.torneno.sail.UserInterfaceGenerator uiGenerator = new com.torneno.sail.UserInterfaceGenerator(
                uiSource,
                SailPreviousUiConfig.empty(),
                parsedUiExpression,
                context,
                nestedUiSourceUpdater,
                sailXrayLogger,
                sailFeatureContextTracker,
                sailFileUploadHandler,
                sailReevaluationMetricFactory);
        return uiGenerator.generateUserInterface(false);
    }

    /**
     * Generates the UI against the client's previous config and passes through whether save
     * metrics should be captured.
     */
    private Value<Record> doReEvaluation(SailPreviousUiConfig uiConfig,
            Parse parsedUiExpression,
            AppianScriptContextTop context,
            boolean captureSaveMetrics) {
        com.torneno.sail.UserInterfaceGenerator uiGenerator = new com.torneno.sail.UserInterfaceGenerator(
                uiSource,
                uiConfig,
                parsedUiExpression,
                context,
                nestedUiSourceUpdater,
                sailXrayLogger,
                sailFeatureContextTracker,
                sailFileUploadHandler,
                sailReevaluationMetricFactory);
        return uiGenerator.generateUserInterface(captureSaveMetrics);
    }

    /**
     * Returns all non-save source bindings with default domains applied; only for lazy sources are
     * the ids referenced by the two parses discovered and fetched, so a non-lazy source skips
     * discovery entirely.
     */
    static AppianBindingsTop getDataForExpressions(
            DesignerAndWrapperParses designerAndWrapperParses,
            AppianBindings bindings,
            Domain defaultDomain,
            ServiceContext sc,
            ExpressionEnvironment expressionEnvironment) {
        AppianBindingsTop effectiveBindings = initializeEffectiveBindings(bindings, defaultDomain);

        if (bindings.isLazyGet()) {
            Set<Id> ids = discoverLazyBindings(designerAndWrapperParses,
                    defaultDomain,
                    sc,
                    expressionEnvironment);
            fetchLazyBindings(bindings, effectiveBindings, ids);
        }
        return effectiveBindings;
    }

    /**
     * Any binding in the type domain aborts with InvalidTypeException; save bindings are dropped,
     * and the eval path segment encoder is carried over to the new bindings.
     */
    private static AppianBindingsTop initializeEffectiveBindings(AppianBindings bindings, Domain defaultDomain) {
        // Now create the bindings that will be used for the expressions themselves.
        // Start off with the data from the top level, filtering out non-data domains.
        AppianBindingsTop effectiveBindings = new AppianBindingsTop(defaultDomain);
        effectiveBindings.setEvalPathSegmentEncoder(bindings.getEvalPathSegmentEncoder());
        for (Map.Entry<Id, Value<?>> binding : bindings.entrySet()) {
            final Id id = binding.getKey();
            final Domain domain = id.getDomain();
            if (Domain.SAVE.equals(domain)) {
                // ignore save data
                continue;
            }
            if (Domain.TYPE.equals(domain)) {
                throw new InvalidTypeException(id.getOriginalKey());
            }
            // Add data to the evaluation bindings, applying the default domain first.
            effectiveBindings.set(bindings.applyDefaultDomain(id), binding.getValue());
        }
        return effectiveBindings;
    }

    /**
     * Unions the dependencies of the designer and wrapper parses in a HashSet, so an id used by
     * both is fetched once; the feature toggle picks the tree visitor or full discovery.
     */
    private static Set<Id> discoverLazyBindings(
            DesignerAndWrapperParses designerAndWrapperParses,
            Domain defaultDomain,
            ServiceContext sc,
            ExpressionEnvironment expressionEnvironment) {
        boolean fastLazyBindingsDiscoveryEnabled = expressionEnvironment.getEvaluatorFeatureTogglesProvider()
                .getFeatureToggles()
                .isFastLazyBindingsDiscoveryEnabled();
        RuleRepository ruleRepository = expressionEnvironment.getRuleRepository();

        // Now discover all references in all expressions, so that we can fetch the values.
        Set<Id> ids = new HashSet<>();
        // Created just before both discovery calls and read right after them, so the recorded time
        // covers both parses and is labelled by the method the toggle chose.
        final Stopwatch dataDependencyStopwatch = new Stopwatch();
        ids.addAll(getDataDependencies(
                fastLazyBindingsDiscoveryEnabled,
                ruleRepository,
                designerAndWrapperParses.getDesignerParse(),
                defaultDomain,
                sc));
        ids.addAll(getDataDependencies(
                fastLazyBindingsDiscoveryEnabled,
                ruleRepository,
                designerAndWrapperParses.getWrapperParse(),
                defaultDomain,
                sc));
        expressionEnvironment.getExpressionsMonitor().getDiscoveryMetricsObserver().observeDiscoverDataDependencies(
                fastLazyBindingsDiscoveryEnabled
                        ? DiscoveryHistogramMetric.Method.TREE_VISITOR
                        : DiscoveryHistogramMetric.Method.DISCOVERY,
                dataDependencyStopwatch.measureMillis());
        return ids;
    }

    /**
     * Fetches in one batch the discovered ids not already present; fetchIds and tolerateMissingId
     * are parallel lists, so index i of one always describes index i of the other.
     */
    private static void fetchLazyBindings(
            AppianBindings bindings,
            AppianBindingsTop effectiveBindings,
            Set<Id> ids) {
        // Check for bindings that we haven't yet retrieved a value for.
        // Also remember whether the original id used the default domain.
        List<Id> fetchIds = new ArrayList<>();
        List<Boolean> tolerateMissingId = new ArrayList<>();
        for (Id id : ids) {
            // A type-domain reference aborts discovery handling; save-domain ids and the eval path
            // variable are never fetched.
            if (id.isDomain(Domain.TYPE)) {
                throw new InvalidTypeException(id.getOriginalKey());
            } else if (!id.isDomain(Domain.SAVE) && !Variable.EVAL_PATH.equals(id)) {
                Id qualifiedId = bindings.applyDefaultDomain(id);
                // Ids already copied from the source bindings are not refetched; for example, with
                // a and b referenced and only a present, only b is fetched.
                if (!effectiveBindings.containsKey(qualifiedId)) {
                    fetchIds.add(qualifiedId);
                    // Only ids written without an explicit domain tolerate a missing value; one
                    // written with an explicit domain must resolve.
                    tolerateMissingId.add(id.isDefaultDomain());
                }
            }
        }

        // Now actually fetch all the lazy data bindings.
        int length = fetchIds.size();
        if (length == 0) {
            // early exit
            return;
        }

        Id[] fetchIdsArray = fetchIds.toArray(new Id[length]);
        // getAll returns values in the same order as the requested ids, which the index loop below
        // relies on.
        Value<?>[] fetchedValues = bindings.getAll(fetchIdsArray);
        for (int i = 0; i < length; i++) {
            Id id = fetchIdsArray[i];
            Value<?> v = fetchedValues[i];
            // A null or still-deferred value counts as missing: a default-domain id only logs a
            // warning, while any other id throws InvalidVariableScriptException.
            if (v != null && !Type.DEFERRED.equals(v.getType())) {
                effectiveBindings.set(id, v);
            } else if (!tolerateMissingId.get(i)) {
                // a missing value for an id outside the default domain is an error
                throw new InvalidVariableScriptException(id);
            } else {
                LOG.warn("Unresolved binding: " + id);
            }
        }
    }

    /**
     * Public helper returning every variable the parse uses plus any it marks invalid; with the
     * fast toggle a ProcessDataDependencyVisitor walks the parse tree, otherwise the expression
     * runs through discovery bindings built from sc's locale and time zone, so sc must be non-null
     * on that branch.
     */
    public static Set<Id> getDataDependencies(
            boolean fastLazyBindingsDiscoveryEnabled,
            RuleRepository ruleRepository,
            Parse expression,
            Domain defaultDomain,
            ServiceContext sc) {
        if (fastLazyBindingsDiscoveryEnabled) {
            return expression.getParseTree().accept(new ProcessDataDependencyVisitor(ruleRepository));
        } else {
            TopLevelDiscoveryBindings bindings = Discovery.createTopLevelBindings(
                    new SessionImpl(sc.getLocale(), sc.getTimeZone()),
                    defaultDomain,
                    true, true, false, Discovery.Limit.ALL);
            // Definitions are cleared before discovery so only uses and invalid references are
            // collected.
            bindings.clearDefinitions();
            try {
                expression.discover(bindings);
            } catch (ScriptException e) {
                // The checked ScriptException from discovery is rethrown unchecked with
                // EXPRESSION_ERROR.
                throw new ExpressionRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
            }
            Set<Id> dependencies = bindings.getUse();
            dependencies.addAll(bindings.getInvalid());
            return dependencies;
        }
    }

    /**
     * Builds the bindings stored between reevaluations: the salt first, the current user's uuid
     * when sc is non-null, then context bindings, skipping any id already bound, so context values
     * never replace the salt or uuid.
     */
    private static AppianBindings extractSerializableBindings(UiSource uiSource, AppianScriptContextTop context,
            ServiceContext sc,
            String esId) {
        AppianBindings bindings = new AppianBindings();
        try {
            Set<Id> bound = new HashSet<>();

            bindings.set(AppianBindings.SAVE_ENCRYPTION_SALT,
                    Type.STRING.valueOf(context.getSaveEncryptionSalt()));
            bound.add(AppianBindings.SAVE_ENCRYPTION_SALT);

            // the user uuid is only bound when a service context is available
            if (sc != null) {
                String userUuid = context.getExpressionEnvironment().getUserUuidProvider()
                        .getCurrentUserUuid(sc.getName());
                bindings.set(AppianBindings.PARSE_USER_UUID,
                        Type.STRING.valueOf(userUuid));
                bound.add(AppianBindings.PARSE_USER_UUID);
            }

            // gather values currently in the context
            for (Map.Entry<Id, Value> binding : context.getBindings().entrySet()) {
                Id id = binding.getKey();
                if (bound.contains(id)) {
                    continue;
                }
                // Bindings are stored dereferenced; one whose dereferenced value is null is left
                // out.
                Value value = binding.getValue().dereference();
                if (value == null) {
                    continue;
                }
                // A null uiSource stores every binding; otherwise the ui source decides each id.
                if (uiSource == null || uiSource.includeInSerializedContext(id)) {
                    // Only set bindings that should be serialized.
                    // If the uiSource is null all bindings are serialized.
                    bindings.set(id, value);
                    bound.add(id);
                }
            }
        } catch (Exception e) {
            // reading from the context may fail
            throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT, "Bindings");
        }

        // Set after the loop, so the evaluation status id replaces any context binding with the
        // same id.
        bindings.set(UiSourceBindings.FLOW_ES_ID, Type.STRING.valueOf(esId));
        return bindings;
    }

    /**
     * Server-path initial load: the first-evaluation hook builds the context, the subclass runs
     * the parse, and the serializer's encrypted string becomes the context value given to
     * onUiResult; the validation life cycle is attached to the context only for the duration of
     * the call.
     */
    @Override
    protected Value<Record> eval() throws ScriptException {
        SailXrayLoggingData.notifyInitialLoad();
        AppianBindings sourceBindings = uiSource.getInitialBindings(ts);
        Parse parsedUiExpression = uiSource.getEffectiveUiExpression(sourceBindings);
        // Only the designer parse is scanned for lazy dependencies on this path.
        Parse designerUiExpression = getDesignerUiExpression(sourceBindings, parsedUiExpression);

        AppianBindings effectiveBindings = getDataForExpressions(designerUiExpression, sourceBindings, uiSource.defaultDomain, sc, ts);

        AppianScriptContextTop context = buildContextForFirstEvaluation(effectiveBindings);
        try {
            context.setValidationLifeCycle(uiSource.getValidationLifeCycle());
            Value rawResponse = doFirstEvaluation(parsedUiExpression, designerUiExpression, context);

            uiSource.onBeforeContextSerialization(context);
            AppianBindings serializableBindings = extractSerializableBindings(uiSource, context);
            // Stored with no previous encrypted context because this is a first evaluation.
            String newEncryptedContext = uiStateSerializer.setState(uiSource, null, serializableBindings);
            Value<String> newEncryptedContextValue = Type.STRING.valueOf(newEncryptedContext);
            // The ui source sees the new encrypted context as a string Value before the snapshot
            // and result are built.
            uiSource.onAfterContextSerialization(newEncryptedContextValue);

            Value newUi = getSnapshot(rawResponse, newEncryptedContext, context);
            return uiSource.onUiResult(null, newUi, newEncryptedContextValue, serializableBindings, context);
        } finally {
            // The validation life cycle is detached from the context on success and on failure.
            context.setValidationLifeCycle(null);
        }
    }

    @Override
    protected Value<Record> reeval(UiConfigLike uiConfig) throws ScriptException {
        boolean hasContext = hasContext(uiConfig);
        // The encrypted context is taken only when the client context holds a String; a deferred
        // context yields null here while its bindings are used directly.
        String sourceEncryptedContext = hasContext && uiConfig.getContext().getValue() instanceof String
                ? (String) uiConfig.getContext().getValue() : null;
        AppianBindings sourceBindings = hasContext ? getBindingsForReEvaluation(uiConfig.getContext())
                : uiSource.getInitialBindings(ts);
        Parse parsedUiExpression = uiSource.getEffectiveUiExpression(sourceBindings);
        Parse designerUiExpression = getDesignerUiExpression(sourceBindings, parsedUiExpression);

        AppianBindings effectiveBindings = getDataForExpressions(designerUiExpression, sourceBindings, uiSource.defaultDomain, sc, ts);

        AppianScriptContextTop context = buildContextForReEvaluation(effectiveBindings, sourceEncryptedContext);
        try {
            context.setValidationLifeCycle(uiSource.getValidationLifeCycle());

            // Evaluate and serialize the new state through the transactional evaluator
            TransactionalEvaluator.Reevaluation reevaluation = transactionalEvaluator.evaluate(uiSource,context,() -> {
            Value result = doReEvaluation(uiConfig, sourceEncryptedContext, parsedUiExpression, designerUiExpression, context);

            uiSource.onBeforeContextSerialization(context);
            AppianBindings serializableBindings = extractSerializableBindings(uiSource, context);
            String newEncryptedContext = uiStateSerializer.setState(uiSource, sourceEncryptedContext, serializableBindings);
            return new TransactionalEvaluator.Reevaluation(result, serializableBindings, newEncryptedContext);
            });
            Value<String> newEncryptedContextValue = Type.STRING.valueOf(reevaluation.encryptedContext());
            uiSource.onAfterContextSerialization(newEncryptedContextValue);

            Value newUi = getSnapshot(reevaluation.value(), reevaluation.encryptedContext(), context);
            return uiSource.onUiResult(uiConfig, newUi, newEncryptedContextValue, reevaluation.serializableBindings(), context);
        } catch (DismissalEvent de) {
            /*
             *  Special case handling for dismissal event: the state is serialized once more
             *  and, for cached serializers, the cached state is cleared before rethrowing.
             */
            AppianBindings serializableBindings = extractSerializableBindings(uiSource, context);
            // On dismissal the state is serialized again from the same source context and reported
            // through onAfterContextSerialization before the event is rethrown.
            String newEncryptedContext = uiStateSerializer.setState(uiSource, sourceEncryptedContext, serializableBindings);
            Value<String> newEncryptedContextValue = Type.STRING.valueOf(newEncryptedContext);
            uiSource.onAfterContextSerialization(newEncryptedContextValue);

            // Only a CachedUiState serializer keeps bindings that can be cleared by source
            // context.
            if (uiStateSerializer instanceof CachedUiState) {
                // Drop the cached bindings for the source context.
                ((CachedUiState) uiStateSerializer).clearState(uiSource, sourceEncryptedContext);
            }

            throw de;
        } finally {
            context.setValidationLifeCycle(null);
        }
    }

    /**
     * Default hook returns the raw response unchanged, ignoring the encrypted context and context.
     */
    protected Value<Record> getSnapshot(Value rawResponse, String newEncryptedContext, AppianScriptContext context) {
        return rawResponse;
    }

    protected Parse getDesignerUiExpression(AppianBindings sourceBindings, Parse parsedUiExpression) {
        Parse designerUiExpression;
        // When the profile binding is true the expression is parsed again with the flag off to get
        // the designer parse; otherwise the same parse serves both roles.
        if (sourceBindings.get(UiSource.PROFILE.getId()).booleanValue()) {
            designerUiExpression = uiSource.getEffectiveUiExpression0(sourceBindings, false);
        } else {
            designerUiExpression = parsedUiExpression;
        }
        return designerUiExpression;
    }

    /**
     * Common root context builder for server-path subclasses; the performance log name is prefixed
     * with a slash, so "Page" becomes "/Page" and a null name becomes the empty string.
     */
    protected final AppianScriptContextBuilder getRootContextBuilder(AppianBindings effectiveBindings) {
        String perfLogName = uiSource.getPerformanceLogName();
        String effectivePerfLogName = perfLogName == null ? "" : "/" + perfLogName;

        return AppianScriptContextBuilder
                .init()
                .bindings(effectiveBindings)
                .serviceContext(sc)
                .domain(uiSource.defaultDomain)
                .name(getClass().getSimpleName())
                .evaluationResultHandler(uiSource.getEvaluationResultHandler())
                .externalSideEffectListeners(uiSource.getExternalSideEffectListener())
                .performanceLogContext(effectivePerfLogName);
    }

    /**
     * Server-path hooks a subclass supplies: context building for first and later evaluations, and
     * running the parses against that context.
     */
    protected abstract AppianScriptContextTop buildContextForFirstEvaluation(AppianBindings effectiveBindings);

    protected abstract AppianScriptContextTop buildContextForReEvaluation(AppianBindings effectiveBindings,
            String encryptedContext);

    protected abstract Value<?> doFirstEvaluation(Parse parsedUiExpression, Parse designerUiExpression, AppianScriptContextTop context) throws ScriptException;
    protected abstract Value<?> doReEvaluation(UiConfigLike uiConfig, String sourceEncryptedContext, Parse parsedUiExpression, Parse designerUiExpression, AppianScriptContextTop context)
            throws ScriptException;

    /**
     * A String context is looked up through the serializer, a deferred context already holds the
     * bindings and is returned as is, and any other type is rejected with
     * UI_SERVICE_CANNOT_INTERPRET_CONTEXT.
     */
    private final AppianBindings getBindingsForReEvaluation(TypedValue encryptedContextTv) {
        if (!AppianTypeLong.STRING.equals(encryptedContextTv.getInstanceType())) {
            if (AppianTypeLong.DEFERRED.equals(encryptedContextTv.getInstanceType())) {
                return (AppianBindings)encryptedContextTv.getValue();
            } else {
                throw new AppianRuntimeException(ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Unknown Context Type: " + encryptedContextTv.getInstanceType());
            }
        }

        String encryptedContext = (String) encryptedContextTv.getValue();
        AppianBindings bindings = uiStateSerializer.getState(uiSource, encryptedContext);
        // A missing stored state is logged and replaced by the initial bindings, so the request
        // proceeds as a fresh load.
        if (bindings == null) {
            LOG.error("Unable to find bindings for uiSource " + uiSource.getClass().getName() + ". Returning initial bindings...");
            return uiSource.getInitialBindings(ts);
        } else {
            return bindings;
        }
    }

    /**
     * Server-path variant: it also drops lambda bindings, scans only one parse and treats every
     * missing or deferred fetched value as an error, with no default-domain tolerance.
     */
    private static AppianBindings getDataForExpressions(Parse expression,
            AppianBindings bindings,
            Domain defaultDomain,
            ServiceContext sc,
            TypeService ts) {
        AppianBindings effectiveBindings = new AppianBindings(defaultDomain);

        // copy relevant non-deferred values.
        for (Map.Entry<Id, Value<?>> binding : bindings.entrySet()) {
            Id id = binding.getKey();
            Domain domain = id.getDomain();
            if ((Domain.LAMBDA.equals(domain)) || (Domain.SAVE.equals(domain))) {
                // lambda and save bindings are not copied.
                continue;
            } else if (Domain.TYPE.equals(domain)) {
                throw new InvalidTypeException(id.getOriginalKey());
            }
            effectiveBindings.put(bindings.applyDefaultDomain(id), binding.getValue());
        }

        // fetch required deferred values.
        if (bindings.isLazyGet()) {
            Set<Id> ids = getDataDependencies(expression, defaultDomain, sc, ts);
            List<Id> fetchIds = new ArrayList<>();
            for (Id id : ids) {
                if (id.isDomain(Domain.TYPE)) {
                    throw new InvalidTypeException(id.getOriginalKey());
                } else if (id.isDomain(Domain.LAMBDA) || id.isDomain(Domain.SAVE) || Variable.EVAL_PATH.equals(id)) {
                    // lambda, save and eval-path dependencies are not fetched.
                    continue;
                }
                Id qualifiedId = bindings.applyDefaultDomain(id);
                if (!effectiveBindings.containsKey(qualifiedId)) {
                    fetchIds.add(qualifiedId);
                }
            }
            int length = fetchIds.size();
            if (length > 0) {
                Id[] fetchIdsArray = fetchIds.toArray(new Id[length]);
                Value<?>[] fetchedValues = bindings.getAll(fetchIdsArray);
                for (int i = 0; i < length; ++i) {
                    Id id = fetchIdsArray[i];
                    Value<?> v = fetchedValues[i];
                    if ((v == null) || Type.DEFERRED.equals(v.getType())) {
                        throw new InvalidVariableScriptException(id);
                    }
                    effectiveBindings.put(id, v);
                }
            }
        }
        return effectiveBindings;
    }

    /**
     * Server-path discovery built on DiscoveryBindings from the service context and type service;
     * it returns used plus invalid ids and rethrows ScriptException as the process-package
     * ExpressionRuntimeException.
     */
    private static Set<Id> getDataDependencies(Parse expression,
            Domain defaultDomain,
            ServiceContext sc,
            TypeService ts) {
        DiscoveryBindings bindings = new DiscoveryBindings(sc, true, true, false,ts);
        bindings.setDefaultDomain(defaultDomain);
        bindings.clearDefinitions();
        try {
            expression.discover(bindings);
        } catch (ScriptException e) {
            throw new com.torneno.process.expression.ExpressionRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
        }

        Set<Id> dependencies = bindings.getUse();
        dependencies.addAll(bindings.getInvalid());
        return dependencies;
    }

    /**
     * An override user gets a new service context from ServiceContextFactory with its i18n
     * settings filled in; without one the provider's current context is used.
     */
    private ServiceContext getServiceContext(ServiceContextProvider serviceContextProvider, UiSource uiSource) {
        String username = uiSource.getUserContextOverride();
        if (username == null) {
            return serviceContextProvider.get();
        }
        ServiceContext userContext = ServiceContextFactory.getServiceContext(username);
        ServiceContextFactory.populateServiceContextI18nSettings(userContext);
        return userContext;
    }

    /**
     * Server-path extraction: lambda-domain bindings and null dereferenced values are skipped, and
     * no salt, user uuid or evaluation status id is added.
     */
    private static AppianBindings extractSerializableBindings(UiSource uiSource, AppianScriptContextTop context) {
        AppianBindings bindings = new AppianBindings();
        try {
            Set<Id> bound = new HashSet<>();
            for (Map.Entry<Id,Value> binding : context.getBindings().entrySet()) {
                Id id = binding.getKey();
                if (!bound.contains(id) && !Domain.LAMBDA.equals(id.getDomain())) {
                    Value value = binding.getValue().dereference();
                    if (null != value && (uiSource == null || uiSource.includeInSerializedContext(id))) {
                        bindings.put(id, value);
                        bound.add(id);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT, "Bindings");
        }

        return bindings;
    }
}
