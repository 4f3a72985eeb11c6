package com.torneno.sail;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Variable;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.UiConfigLike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Template for one UI evaluation: subclasses build the root context and run the expression, while
 * this class prepares bindings, serializes the resulting state and hands everything to the
 * UiSource.
 */
abstract class ValueUiEvaluator extends UiEvaluator<Value<Record>> {
  private static final Logger LOG = Logger.getLogger(ValueUiEvaluator.class);

  protected final ServiceContext sc;
  protected final UiStateSerializer uiStateSerializer;
  private final TransactionalEvaluator transactionalEvaluator;

  ValueUiEvaluator(UiSource uiSource, TransactionalEvaluator transactionalEvaluator,
      UiStateSerializerFactory uiStateFactory, ServiceContextProvider serviceContextProvider, TypeService ts) {
    super(uiSource, ts);
    // The user context override, when set, decides which user the whole evaluation runs as.
    this.sc = getServiceContext(serviceContextProvider, uiSource);
    this.uiStateSerializer = uiStateFactory.getUiStateSerializer();
    this.transactionalEvaluator = transactionalEvaluator;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Using StateSerializer " + uiStateSerializer.getClass().getName());
    }
  }

  /**
   * First load: there is no prior state, so setState receives null as the previous encrypted
   * context.
   */
  @Override
  protected Value<Record> eval() throws ScriptException {
    SailXrayLoggingData.notifyInitialLoad();
    AppianBindings sourceBindings = uiSource.getInitialBindings(ts);
    Parse parsedUiExpression = uiSource.getEffectiveUiExpression(sourceBindings);
    Parse designerUiExpression = getDesignerUiExpression(sourceBindings, parsedUiExpression);

    AppianBindings effectiveBindings = getDataForExpressions(designerUiExpression, sourceBindings, uiSource.defaultDomain, sc, ts);

    AppianScriptContextTop context = buildContextForFirstEvaluation(effectiveBindings);
    try {
      // The validation life cycle is attached only for this evaluation and always detached in the
      // finally block, even when evaluation throws.
      context.setValidationLifeCycle(uiSource.getValidationLifeCycle());
      Value rawResponse = doFirstEvaluation(parsedUiExpression, designerUiExpression, context);

      // Runs before extraction so the source can adjust the context that gets serialized.
      uiSource.onBeforeContextSerialization(context);
      AppianBindings serializableBindings = extractSerializableBindings(uiSource, context);
      String newEncryptedContext = uiStateSerializer.setState(uiSource, null, serializableBindings);
      Value<String> newEncryptedContextValue = Type.STRING.valueOf(newEncryptedContext);
      uiSource.onAfterContextSerialization(newEncryptedContextValue);

      // The new encrypted context is passed along so subclasses overriding getSnapshot can use it.
      Value newUi = getSnapshot(rawResponse, newEncryptedContext, context);
      return uiSource.onUiResult(null, newUi, newEncryptedContextValue, serializableBindings, context);
    } finally {
      context.setValidationLifeCycle(null);
    }
  }

  /**
   * Re-evaluation: state comes from the client's context when present, otherwise from the source's
   * initial bindings.
   */
  @Override
  protected Value<Record> reeval(UiConfigLike uiConfig) throws ScriptException {
    boolean hasContext = hasContext(uiConfig);
    // A non-string context, such as deferred bindings, leaves this null and is resolved in
    // getBindingsForReEvaluation.
    String sourceEncryptedContext = hasContext ? (String) uiConfig.getContext().getValue() : null;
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
      // Evaluation and serialization share one transactional unit, so the stored state matches the
      // value returned.
      Value result = doReEvaluation(uiConfig, sourceEncryptedContext, parsedUiExpression, designerUiExpression, context);

      uiSource.onBeforeContextSerialization(context);
      AppianBindings serializableBindings1 = extractSerializableBindings(uiSource, context);
      String newEncryptedContext1 = uiStateSerializer.setState(uiSource, sourceEncryptedContext, serializableBindings1);
      return new TransactionalEvaluator.Reevaluation(result, serializableBindings1, newEncryptedContext1);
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
      // The state is still saved against the source context before the event propagates.
      String newEncryptedContext = uiStateSerializer.setState(uiSource, sourceEncryptedContext, serializableBindings);
      Value<String> newEncryptedContextValue = Type.STRING.valueOf(newEncryptedContext);
      uiSource.onAfterContextSerialization(newEncryptedContextValue);

      if (uiStateSerializer instanceof CachedUiState) {
        // Drop the cached bindings for the source context.
        ((CachedUiState) uiStateSerializer).clearState(uiSource, sourceEncryptedContext);
      }

      // Rethrown unchanged so callers still see the dismissal.
      throw de;
    } finally {
      context.setValidationLifeCycle(null);
    }
  }

  /**
   * Default returns the raw response unchanged; subclasses may replace it.
   */
  protected Value<Record> getSnapshot(Value rawResponse, String newEncryptedContext, AppianScriptContext context) {
    return rawResponse;
  }

  protected Parse getDesignerUiExpression(AppianBindings sourceBindings, Parse parsedUiExpression) {
    Parse designerUiExpression;
    // sourceBindings must hold a PROFILE value. When it is true, dependencies are discovered on
    // the expression built with false instead of the parsed one.
    if (((Value) sourceBindings.get(UiSource.PROFILE.getId())).booleanValue()) {
      designerUiExpression = uiSource.getEffectiveUiExpression0(sourceBindings, false);
    } else {
      designerUiExpression = parsedUiExpression;
    }
    return designerUiExpression;
  }

  protected final AppianScriptContextBuilder getRootContextBuilder(AppianBindings effectiveBindings) {
    String perfLogName = uiSource.getPerformanceLogName();
    // A null name gives "", and "orders" gives "/orders".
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

  protected abstract AppianScriptContextTop buildContextForFirstEvaluation(AppianBindings effectiveBindings);

  protected abstract AppianScriptContextTop buildContextForReEvaluation(AppianBindings effectiveBindings,
                                                                      String encryptedContext);

  protected abstract Value<?> doFirstEvaluation(Parse parsedUiExpression, Parse designerUiExpression, AppianScriptContextTop context) throws ScriptException;
  protected abstract Value<?> doReEvaluation(UiConfigLike uiConfig, String sourceEncryptedContext, Parse parsedUiExpression, Parse designerUiExpression, AppianScriptContextTop context)
          throws ScriptException;

  /**
   * String contexts are decrypted through the serializer, deferred contexts already carry
   * bindings, and any other type is rejected.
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
    // Missing stored state is logged and falls back to initial bindings, so evaluation restarts
    // rather than failing.
    if (bindings == null) {
      LOG.error("Unable to find bindings for uiSource " + uiSource.getClass().getName() + ". Returning initial bindings...");
      return uiSource.getInitialBindings(ts);
    } else {
      return bindings;
    }
  }

  /**
   * Builds the bindings the evaluation sees: eager values copied directly, plus lazily fetched
   * values for ids the expression actually uses.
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
      // TYPE-domain ids are rejected outright, both here and among discovered dependencies.
      if ((Domain.LAMBDA.equals(domain)) || (Domain.SAVE.equals(domain))) {
        // lambda and save bindings are not copied.
        continue;
      } else if (Domain.TYPE.equals(domain)) {
        throw new InvalidTypeException(id.getOriginalKey());
      }
      // Keys are stored with the default domain applied so later containsKey checks compare
      // qualified ids.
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
        // Ids already copied are not fetched a second time.
        if (!effectiveBindings.containsKey(qualifiedId)) {
          fetchIds.add(qualifiedId);
        }
      }
      int length = fetchIds.size();
      if (length > 0) {
        // All missing ids are fetched in one getAll call; results line up with fetchIdsArray by
        // index.
        Id[] fetchIdsArray = fetchIds.toArray(new Id[length]);
        Value<?>[] fetchedValues = bindings.getAll(fetchIdsArray);
        for (int i = 0; i < length; ++i) {
          Id id = fetchIdsArray[i];
          Value<?> v = fetchedValues[i];
          // A dependency that is absent or still deferred after fetching cannot be evaluated, so
          // it fails here.
          if ((v == null) || Type.DEFERRED.equals(v.getType())) {
            throw new InvalidVariableScriptException(id);
          }
          effectiveBindings.put(id, v);
        }
      }
    }
    return effectiveBindings;
  }

  private static Set<Id> getDataDependencies(Parse expression,
                                             Domain defaultDomain,
                                             ServiceContext sc,
                                             TypeService ts) {
    // Discovery bindings only record which ids the expression touches; the definitions are cleared
    // so discovery starts empty.
    DiscoveryBindings bindings = new DiscoveryBindings(sc, true, true, false,ts);
    bindings.setDefaultDomain(defaultDomain);
    bindings.clearDefinitions();
    try {
      expression.discover(bindings);
    } catch (ScriptException e) {
      // Wrapped because callers of getDataForExpressions do not declare ScriptException.
      throw new ExpressionRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
    }

    Set<Id> dependencies = bindings.getUse();
    // Invalid ids are included so they reach the fetch step and fail there with
    // InvalidVariableScriptException.
    dependencies.addAll(bindings.getInvalid());
    return dependencies;
  }

  private ServiceContext getServiceContext(ServiceContextProvider serviceContextProvider, UiSource uiSource) {
    String username = uiSource.getUserContextOverride();
    if (username == null) {
      return serviceContextProvider.get();
    }
    ServiceContext userContext = ServiceContextFactory.getServiceContext(username);
    // A context built for the override user gets its i18n settings filled in before use.
    ServiceContextFactory.populateServiceContextI18nSettings(userContext);
    return userContext;
  }

  private static AppianBindings extractSerializableBindings(UiSource uiSource, AppianScriptContextTop context) {
    AppianBindings bindings = new AppianBindings();
    try {
      Set<Id> bound = new HashSet<>();
      for (Map.Entry<Id,Value> binding : context.getBindings().entrySet()) {
        Id id = binding.getKey();
        // Lambda bindings are never serialized.
        if (!bound.contains(id) && !Domain.LAMBDA.equals(id.getDomain())) {
          Value value = binding.getValue().dereference();
          // Values that dereference to null are dropped; with a null uiSource every remaining
          // binding is kept.
          if (null != value && (uiSource == null || uiSource.includeInSerializedContext(id))) {
            bindings.put(id, value);
            bound.add(id);
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure during extraction surfaces as a context-creation error.
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT, "Bindings");
    }

    return bindings;
  }
}
