package com.torneno.sail;

import static com.torneno.core.expr.Domain.CONS;
import static com.torneno.core.expr.Domain.FN;
import static com.torneno.core.expr.Domain.FV;
import static com.torneno.core.expr.Domain.RULE;
import static com.torneno.core.expr.Domain.SYS;
import static com.torneno.core.expr.Domain.TYPE;
import static com.torneno.core.expr.bind.AppianBindings.PARSE_CONTEXT;
import static com.torneno.core.expr.portable.Type.BOOLEAN;
import static com.torneno.core.expr.portable.Type.BOOLEAN_FALSE;
import static com.torneno.core.expr.portable.Type.BOOLEAN_TRUE;
import static com.torneno.core.expr.portable.Type.DICTIONARY;
import static com.torneno.core.expr.portable.Type.LIST_OF_STRING;
import static com.torneno.core.expr.portable.Type.NULL;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.core.expr.portable.Type.getBooleanValue;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationResultHandler;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.LexDependencyAnalyzer;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveFailedEvent;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.SaveRequestEvent.Action;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.process.runtime.forms.components.InlineFileUpload;
import com.torneno.services.Session;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.LinkLike;
import com.torneno.type.cdt.UiConfigLike;
import com.torneno.uidesigner.conf.LinkHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public abstract class UiSource implements LocalSideEffectListener, ReactionTransactionControl {
  private static final Logger LOG = Logger.getLogger(UiSource.class);
  protected static final String BASE_URI;
  static {
    SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    BASE_URI = suiteConfiguration.getBaseUri();
  }

  protected static final MediaType MIME_TYPE = MediaType.parse("application/vnd.appian.tv.ui+json");
  public static final Action SUBMIT = new Action("SUBMIT", new Id(Domain.FLOW, "submit"), true, true);
  public static final Action SAVE = new Action("SAVE", new Id(Domain.FLOW, "save"), false, false);
  public static final Action SAVE_VALID = new Action("SAVE_VALID", new Id(Domain.FLOW, "saveValid"), false, true);
  public static final Action VALIDATE = new Action("VALIDATE", new Id(Domain.FLOW, "validate"), true, true);
  public static final Action PROFILE = new Action("PROFILE", new Id(Domain.FLOW, "profile"), true, false);

  public static final Id SAVE_ERRORS = new Id(Domain.SASA, "saveErrors");
  public static final Id FLOW_DIALOGS = new Id(Domain.FLOW, "dialogs");
  public static final Id FLOW_DIALOG_IDS = new Id(Domain.FLOW, "dialogIds");
  public static final Id FLOW_DIALOG_CLOSED_IDS = new Id(Domain.FLOW, "dialogClosedIds");
  public static final Id FLOW_DIALOG_SAVE_REQUESTS = new Id(Domain.FLOW, "dialogSaves");
  public static final Id FLOW_DIALOG_DUMMY_STATE = new Id(Domain.FLOW, "dialogDummyState");

  static final Id FLOW_METRICS = new Id(Domain.FLOW, "metrics");
  private static final Id FLOW_LINKS = new Id(Domain.FLOW, "links");

  public static final Id FLOW_ACTIVE_REQUIREDNESS = new Id(Domain.FLOW, "activeRequiredness");
  public static final Id FLOW_IS_EVAL = new Id(Domain.FLOW, "isEvalMode");
  public static final Id FLOW_UPLOADS = new Id(Domain.FLOW, "uploads");
  public static final Id FLOW_BANNER_TEXT = new Id(Domain.FLOW, "bannerText");
  public static final Id FLOW_UI_TRIGGERS = new Id(Domain.FLOW, "uiTriggers");
  public static final Id FLOW_REFRESH = new Id(Domain.FLOW, "refresh");
  public static final Id FLOW_DIRTY_FLAG = new Id(Domain.FLOW, "dirty");
  static final Id FLOW_RECALCULATE_METRICS = new Id(Domain.FLOW, "recalculateMetrics");
  public static final Id FLOW_RECORDED_USER_UPDATES = new Id(Domain.FLOW, "recordedUserUpdates");
  public static final Id FLOW_SHOULD_RECORD_UPDATES = new Id(Domain.FLOW, "shouldRecordUpdates");
  @VisibleForTesting
  public static final Id FLOW_DISABLE_VALIDATION = new Id(Domain.FLOW, "disableValidation");
  static final Id FLOW_FULL_EVALUATION = new Id(Domain.FLOW, "fullEvaluation");

  /**
   * The designer expression is inserted through %s as an argument, so percent signs inside it are
   * not read as format codes. Every flow! binding named here must exist when the expression is
   * evaluated, and getInitialBindings seeds them all.
   */
  private static final String SUBMITTABLE_FORM_FORMAT_WRAP ="fn!with(" +
      "  local!evaluatedUi: a!uiSubmittableForm(%s, flow!dirty, flow!bannerText, flow!refresh, flow!dialogs, flow!dialogIds)," +
      "  a!util_uiSource(" +
      "evaluatedUi: local!evaluatedUi," +
      "links: flow!links," +
      "uiTriggers: flow!uiTriggers," +
      "activeRequiredness: flow!activeRequiredness," +
      "disableValidation: flow!disableValidation" +
      ")" +
      ")";

  private final ImmutableMap<Id, Action> idToAction;

  @VisibleForTesting
  final ImmutableMap<String, Action> nameToAction;
  final Domain defaultDomain;
  private final List<Domain> checkedDomains;
  private final List<Action> clearingActions;
  private final ValidationLifeCycle validationLifeCycle;

  protected UiSource(final Action[] supportedActions) {
    this(supportedActions, null, null, null);
  }

  protected UiSource(
      final Action[] supportedActions,
      final Domain defaultDomain,
      final Domain[] domainsForDirtyCheck,
      final Action[] actionsClearingDirtyFlag)
  {
    // A null domain falls back to Domain.DEFAULT, which parse uses to qualify unqualified
    // variables.
    this.defaultDomain = (defaultDomain == null) ? Domain.DEFAULT : defaultDomain;

    Map<Id, Action> idToActionPrepare = new HashMap<>();
    Map<String, Action> nameToActionPrepare = new HashMap<>();

    // For a duplicate id or name, the later action overwrites the earlier one. VALIDATE and
    // PROFILE are put last, so they replace any supplied action that shares their id or name.
    if (supportedActions != null) {
      for (Action supportedAction : supportedActions) {
        idToActionPrepare.put(supportedAction.getId(), supportedAction);
        nameToActionPrepare.put(supportedAction.getName(), supportedAction);
      }
    }

    // put default actions
    idToActionPrepare.put(VALIDATE.getId(), VALIDATE);
    nameToActionPrepare.put(VALIDATE.getName(), VALIDATE);

    idToActionPrepare.put(PROFILE.getId(), PROFILE);
    nameToActionPrepare.put(PROFILE.getName(), PROFILE);

    checkedDomains = new ArrayList<>();
    if (domainsForDirtyCheck != null) {
      for (Domain d : domainsForDirtyCheck) {
        checkedDomains.add(d);
      }
    }

    clearingActions = new ArrayList<>();
    if (actionsClearingDirtyFlag != null) {
      for (Action a : actionsClearingDirtyFlag) { clearingActions.add(a); }
    }

    nameToAction = ImmutableMap.copyOf(nameToActionPrepare);
    idToAction = ImmutableMap.copyOf(idToActionPrepare);

    // This must follow the copy above, because the life cycle receives the frozen name map.
    this.validationLifeCycle = new ValidationLifeCycle(this, nameToAction);
  }

  final ValidationLifeCycle getValidationLifeCycle() {
    return this.validationLifeCycle;
  }

  protected abstract String getDesignerUiExpression();

  final Parse getEffectiveUiExpression(AppianBindings sourceBindings) {
    // Expects the PROFILE binding to hold a boolean value; any other value type fails on the cast.
    boolean profile = ((Value<Boolean>) sourceBindings.get(PROFILE.getId())).booleanValue();

    return getEffectiveUiExpression0(sourceBindings, profile);
  }

  final Parse getEffectiveUiExpression0(AppianBindings sourceBindings, boolean profile) {
    String designerUiExpression;
    if (profile) {
      // the profiler expression reads flow!metrics
      putIfAbsent(sourceBindings, FLOW_METRICS, Dictionary.empty());
      designerUiExpression = getProfilerUiExpression();
    } else {
      designerUiExpression = getDesignerUiExpression();
    }
    String effectiveExpression = asSubmittableForm(designerUiExpression);

    return parse(sourceBindings, designerUiExpression, effectiveExpression);
  }

  static String asSubmittableForm(String designerUiExpression) {
    return String.format(SUBMITTABLE_FORM_FORMAT_WRAP, designerUiExpression);
  }

  protected String getProfilerUiExpression() {
    return "a!profiler_main(metrics: flow!metrics)";
  }

  /**
   * Parses the wrapped expression first. If that fails, the designer expression is parsed alone so
   * that a syntax error is reported against the designer's own text. If the designer text parses
   * cleanly, the error must lie in the wrapper, and the first exception is reported instead.
   */
  protected final Parse parse(AppianBindings sourceBindings, String designerUiExpression, String effectiveExpression) {
    Set<Id> variablesFound = new HashSet<>();
    Set<Id> knownBindings = sourceBindings.keySet();

    Parse parse;
    try {
      parse = parse0(effectiveExpression, variablesFound, knownBindings);
    } catch (Exception first) {
      if (designerUiExpression != null) {
        try {
          // try error reporting with respect to the designer expression proper if any
          parse0(designerUiExpression, variablesFound, knownBindings);
        } catch (Exception nested) {
          throw new ExpressionRuntimeException(nested, ErrorCode.EE_SYNTAX_ERROR, nested.getMessage());
        }
      }
      // otherwise report the syntax error of the wrapped expression
      throw new ExpressionRuntimeException(first, ErrorCode.EE_SYNTAX_ERROR, first.getMessage());
    }

    // Unknown variables are joined with commas into one EE_INVALID_VARIABLE error. This only
    // happens when checkForMissingBindingsBeforeParsing returns true, because otherwise nothing is
    // collected.
    StringBuilder invalidBindings = null;
    for (Id found : variablesFound) {
      // Unqualified variables are checked as if they were in defaultDomain, but the error message
      // lists them as written. For example, an unqualified foo is looked up in defaultDomain and
      // reported as foo.
      Id id = found.isDefaultDomain() ? new Id(found, defaultDomain) : found;
      if (!knownBindings.contains(id) && !isValidRuleOrFunctionOrFunctionVariable(id)) {
        if (invalidBindings == null) {
          invalidBindings = new StringBuilder();
        } else {
          invalidBindings.append(',');
        }
        invalidBindings.append(found);
      }
    }

    if (invalidBindings != null) {
      throw new ExpressionRuntimeException(ErrorCode.EE_INVALID_VARIABLE, invalidBindings.toString());
    }
    return parse;
  }

  private final Parse parse0(String expression, Set<Id> variablesFoundCollector, Set<Id> knownBindings) throws ScriptException {
    Lex lex = this.lex(expression);
    if (checkForMissingBindingsBeforeParsing()) {
      variablesFoundCollector.addAll(
        LexDependencyAnalyzer.determineDependenciesForEvalWithContext(lex, knownBindings).getVariables()
      );
    }
    return ParseFactory.create(lex);
  }

  protected final Lex lex(String expression) throws ScriptException {
    return new Lex(expression);
  }

  /**
   * Dot ids are always rejected. Type, function, save and function-variable ids are accepted
   * without any lookup. sys ids must resolve as system rules by folded name. Rule and constant ids
   * are both looked up with getRuleByName.
   */
  private boolean isValidRuleOrFunctionOrFunctionVariable(Id id) {
    if (id.isDot()) {
      return false;
    }
    Domain domain = id.getDomain();

    if (TYPE.isDomain(domain)) {
      return true;
    }
    if (FN.isDomain(domain)) {
      return true;
    }
    if (SYS.isDomain(domain)) {
      return null != RuleRepository.getSysRuleByFoldedName(id.getKey());
    }
    if (RULE.isDomain(domain) || CONS.isDomain(domain)) {
      return null != RuleRepository.getRuleByName(id.getKey());
    }
    if (id.isDomain(Domain.SAVE)) {
      //Custom save
      return true;
    }
    if (FV.isDomain(id.getDomain())) {
      //Function Variable
      return true;
    }
    return false;
  }

  /**
   * Values from getInitialBindings0 win over every default below, because each default goes
   * through putIfAbsent. The exception is flow!links, which updateHyperMediaControls always
   * overwrites. A null from getInitialBindings0 fails fast with a NullPointerException.
   */
  public final AppianBindings getInitialBindings(TypeService ts) {
    AppianBindings bindings = Preconditions.checkNotNull(getInitialBindings0());

    // default values
    for (Id id : idToAction.keySet()) {
      // Every action id, including VALIDATE and PROFILE, is seeded with a null value before the
      // typed defaults that follow. A later putIfAbsent for the same id therefore has no effect.
      putIfAbsent(bindings, id, NULL.valueOf(null));
    }
    putIfAbsent(bindings, FLOW_ACTIVE_REQUIREDNESS, LIST_OF_STRING.valueOf(new String[0]));
    putIfAbsent(bindings, FLOW_UPLOADS, DICTIONARY.valueOf(null));
    putIfAbsent(bindings, FLOW_BANNER_TEXT, Type.NULL.nullValue());
    putIfAbsent(bindings, FLOW_UI_TRIGGERS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(bindings, FLOW_DIALOG_SAVE_REQUESTS, DICTIONARY.valueOf(new Dictionary(new String[]{}, new Object[]{})));
    putIfAbsent(bindings, FLOW_DIALOG_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(bindings, FLOW_DIALOGS, DICTIONARY.valueOf(new Dictionary(new String[]{}, new Object[]{})));
    putIfAbsent(bindings, FLOW_DIALOG_DUMMY_STATE, DICTIONARY.valueOf(new Dictionary(new String[]{}, new Object[]{})));
    putIfAbsent(bindings, FLOW_DIALOG_CLOSED_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(bindings, FLOW_IS_EVAL, Type.BOOLEAN.valueOf(BOOLEAN_TRUE));
    putIfAbsent(bindings, FLOW_REFRESH, Type.NULL.nullValue());
    putIfAbsent(bindings, FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
    putIfAbsent(bindings, PROFILE.getId(), Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
    putIfAbsent(bindings, FLOW_RECALCULATE_METRICS, Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
    putIfAbsent(bindings, FLOW_SHOULD_RECORD_UPDATES, Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
    putIfAbsent(bindings, FLOW_RECORDED_USER_UPDATES, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(bindings, FLOW_DISABLE_VALIDATION, BOOLEAN.valueOf(BOOLEAN_FALSE));
    putIfAbsent(bindings, FLOW_FULL_EVALUATION, Type.BOOLEAN.valueOf(BOOLEAN_FALSE));

    // initialize validation bindings
    for (Id bindingId : ValidationLifeCycle.getValidationBindingIds()) {
      putIfAbsent(bindings, bindingId, NULL.nullValue());
    }

    // initialize links
    updateHyperMediaControls(ts, bindings, getHypermediaControls(BASE_URI));
    // The parse context binding carries the encryption salt; an existing value is kept.
    putIfAbsent(bindings, PARSE_CONTEXT, STRING.valueOf(getEncryptionSalt()));

    return bindings;
  }

  protected void updateHyperMediaControls(TypeService ts, AppianBindings bindings, List<LinkLike> links) {
    Value linksValue;
    // Both null and an empty list bind flow!links to null, never to an empty list.
    if (links == null || links.isEmpty()) {
      linksValue = NULL.valueOf(null);
    } else {
      TypedValue typedValue = LinkHelper.toTypedValue(links, ts);
      linksValue = (Value) API.toCore().apply(typedValue);
    }
    bindings.put(FLOW_LINKS, linksValue);
  }

  void putIfAbsent(AppianBindings bindings, Id id, Value value) {
    if (!bindings.internallyContainsKey(id)) {
      bindings.put(id, value);
    }
  }

  protected boolean isHonorStatefulRequest() {
    return true;
  }

  protected abstract AppianBindings getInitialBindings0();
  public abstract String getEncryptionSalt();
  protected abstract List<LinkLike> getHypermediaControls(String baseUri);

  protected boolean isTempoOrLegacyForm() {
    return false;
  }

  @Deprecated
  public abstract LegacyDesignerForm.FormFormats getFormFormats();

  void clearDirtyFlag(AppianBindings bindings) {
    bindings.put(FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
  }

  private boolean dirtyFlagOffCheck(final Action action, final AppianBindings bindings) {
    if(clearingActions.contains(action)) {
      bindings.put(FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
      return true;
    }
    return false;
  }

  private boolean dirtyFlagOnCheck(Domain domain, AppianBindings bindings) {
    if(checkedDomains.contains(domain)) {
      bindings.put(FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(BOOLEAN_TRUE));
      return true;
    }
    return false;
  }

  @Override
  public final Value<?> onSave(LocalSideEffect localSideEffect) {
    Id binding = localSideEffect.getTopLevelBindingId();
    Action action = idToAction.get(binding);
    if (action != null) {
      onAction(action, localSideEffect);
    }
    onSave0(localSideEffect);
    return localSideEffect.getNewValue();
  }

  /**
   * The action is resolved from the eval path of the save source, not from the binding id as in
   * onSave. If onAction throws a DismissalEvent, the dirty-flag scan below never runs.
   */
  public final void onSaveRequest(SaveRequestEvent saveRequestEvent) throws SaveCompleted {
    String saveIntoEvalPath = saveRequestEvent.getSource().toString();
    Action action = this.validationLifeCycle.getActiveAction(saveIntoEvalPath);
    if (action != null) {
      onAction(action, saveRequestEvent);
    }

    // mark the form dirty if any save targets a checked domain
    AppianBindings globalBindings = saveRequestEvent.getGlobalContext().getBindings();
    for(LocalSideEffect save : saveRequestEvent.getSideEffects()) {
      Id topLevelBindingId = save.getTopLevelBindingId();
      // The flag is only ever set to true, so the first save that hits a checked domain is enough.
      // Saves without a top-level binding id are skipped.
      if(topLevelBindingId != null && dirtyFlagOnCheck(topLevelBindingId.getDomain(), globalBindings)){ break; }
    }

  }

  /**
   * Only called for Local
   * @param action
   * @param localSideEffect
   */
  private final void onAction(Action action, LocalSideEffect localSideEffect) {
    onAction(action, new SaveRequestEvent(localSideEffect));
  }

  private final void onAction(Action action, SaveRequestEvent saveRequestEvent) {
    // A plain SAVE is rejected while the form holds inline file uploads; SAVE_VALID and the other
    // actions are not checked here.
    if (SAVE.equals(action) && InlineFileUpload.hasSailFileUploads(saveRequestEvent.getGlobalContext())) {
      throw new AppianRuntimeException(ErrorCode.INLINE_FILE_UPLOAD_SAVE_NOT_SUPPORTED);
    }
    //only need to dig that global context once
    AppianBindings bindings = saveRequestEvent.getGlobalContext().getBindings();
    // The dirty flag is cleared before the validation step and before the hook runs. It therefore
    // stays cleared even when onAction0 later throws.
    dirtyFlagOffCheck(action, bindings);
    if (action.triggerValidation()) {
      String saveIntoEvalPath = saveRequestEvent.getSource().toString();
      Set<String> validationGroups = this.validationLifeCycle.getActiveValidationGroups(saveIntoEvalPath);
      // Replaces, rather than merges, the active validation groups with those for this eval path.
      // The order comes from the set.
      bindings.put(FLOW_ACTIVE_REQUIREDNESS, LIST_OF_STRING.valueOf(validationGroups.toArray(new String[0])));
    }

    // Flow-changing actions always end in a DismissalEvent, even when onAction0 returns normally,
    // so nothing after onAction in the caller runs. For other actions, a DismissalEvent thrown by
    // the hook is only logged and swallowed. Any other exception still propagates.
    if (action.triggerFlowChange()) {
      onAction0(action, saveRequestEvent);
      throw new DismissalEvent(action, saveRequestEvent);
    } else {
      //Allowing specialized runner to interact with the actions
      try {
        onAction0(action, saveRequestEvent);
      } catch (DismissalEvent e) {
        LOG.error(action + " cannot trigger a flow change!");
      }
    }
  }

  @Deprecated
  protected void onAction0(Action action, SaveRequestEvent saveRequestEvent) {
  }

  /**
   * Identity is the encryption salt together with the exact runtime class, so two sources of the
   * same class and salt are equal. A null salt hashes to 0, and two null salts compare equal.
   */
  @Override
  public final int hashCode() {
    return Objects.hashCode(getEncryptionSalt());
  }

  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }

    UiSource other = (UiSource) o;
    return Objects.equals(this.getEncryptionSalt(), other.getEncryptionSalt());
  }

  protected String getUserContextOverride() {
    return null;
  }

  protected EvalPath getInitialEvalPath() {
    return EvalPath.init();
  }

  /**
   * By default all the top level bindings are kept in state; override to exclude specific
   * bindings from being serialized back into the state for each request.
   */
  protected boolean includeInSerializedContext(Id bindingId) {
    return true;
  }

  /**
   * When true, the variables referenced by the expression are collected and checked against
   * the known bindings while parsing.
   * @return Should check for missing bindings before executing the form.
   */
  protected boolean checkForMissingBindingsBeforeParsing() {
    return false;
  }

  protected void onInit() {
  }

  protected void onEnd() {
  }

  protected void onSave0(LocalSideEffect localSideEffect) {
  }

  protected void onSaveCompleted(SaveCompleted saveCompleted, AppianScriptContext context) {
  }

  protected void onDismissalEvent(DismissalEvent dismissalEvent, AppianScriptContext context) {
  }

  protected void onSaveFailed(SaveFailedEvent event, AppianScriptContext context) {
  }

  /**
   * Produces a dictionary with valid and syntaxError both false and the localized message under
   * value. The failure is then marked as handled.
   */
  protected void placeSaveFailureInBindings(SaveFailedEvent failure, AppianScriptContext context) {
    Value<String> message = STRING.valueOf(failure.getErrorMessage(context.getLocale()));
    Value falseValue = getBooleanValue(false);
    Value[] values = new Value[] { falseValue, falseValue, message };
    String[] keys = new String[] { "valid", "syntaxError", "value" };
    context.getBindings().put(SAVE_ERRORS, DICTIONARY.valueOf(new Dictionary(keys, values)));
    failure.markAsHandled();
  }

  protected void clearSaveErrorBindings(AppianBindings topLevelBindings) {
    topLevelBindings.put(SAVE_ERRORS, Type.NULL.getNull());
  }

  protected void onAfterContextSerialization(Value<String> encryptedContext) {
  }

  /**
   * Resets the per-request flow bindings so that triggers, closed dialogs, banner text and refresh
   * do not carry into the next request. Dialogs are reset only when there is no signal registry.
   * The subclass hook runs last and sees these resets.
   */
  final void onBeforeContextSerialization(AppianScriptContextTop context) {
    AppianBindings topLevelBindings = context.getBindings();

    topLevelBindings.put(FLOW_UI_TRIGGERS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    topLevelBindings.put(FLOW_DIALOG_CLOSED_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    topLevelBindings.put(FLOW_BANNER_TEXT, Type.NULL.getNull());
    topLevelBindings.put(FLOW_REFRESH, Type.NULL.getNull());
    if(context.getSignalRegistry() == null) {
      topLevelBindings.put(FLOW_DIALOGS, DICTIONARY.valueOf(new Dictionary(new String[] {}, new Object[] {})));
    }

    // The full-evaluation flag is only ever raised here, never cleared.
    if(fallbackToFullEvaluation) {
      topLevelBindings.put(FLOW_FULL_EVALUATION, BOOLEAN.valueOf(BOOLEAN_TRUE));
    }

    onBeforeContextSerialization0(topLevelBindings);
  }

  /**
   * Hook for subclasses to adjust the top level bindings before they are serialized.
   * @param topLevelBindings
   */
  protected void onBeforeContextSerialization0(AppianBindings topLevelBindings) {
  }

  /**
   * These one-element paths are shared by every call and address the top-level fields of the
   * result record.
   */
  private static final Value[] CONTEXT_PATH = { STRING.valueOf("context") };
  private static final Value[] UUID_PATH = { STRING.valueOf("uuid") };

  final Value<Record> onUiResult(
      UiConfigLike previousUi,
      Value<Record> newUi,
      Value<String> encryptedContext,
      AppianBindings detachedBindings,
      Session session)
  {
    // The encrypted context is written at the "context" path of the result record.
    newUi = newUi.update(session, encryptedContext, CONTEXT_PATH);

    // keep the previous UI's uuid if there is one
    String uuid = previousUi != null ? previousUi.getUuid() : null;
    Value<String> uuidString = STRING.valueOf(
        Strings.isNullOrEmpty(uuid)
          ? UUID.randomUUID().toString()
          : uuid
    );
    newUi = newUi.update(session, uuidString, UUID_PATH);

    return this.onUiResult0(newUi, detachedBindings, session);
  }

  protected Value<Record> onUiResult0(
      Value<Record> newUi,
      AppianBindings detachedBindings,
      Session session)
  {
    return newUi;
  }

  protected String getPerformanceLogName() {
    return "UiSource";
  }

  protected void handleExpressionError(ExpressionRuntimeException ere) {}

  protected boolean isWhitelistedForPartialEvaluation() {
    return false;
  }

  public void fallbackToFullEvaluation() {
    this.fallbackToFullEvaluation = true;
  }

  /**
   * Once fallbackToFullEvaluation is called, this stays true for the life of the instance.
   */
  private boolean fallbackToFullEvaluation = false;

  @VisibleForTesting
  private boolean disableFallbackForTesting = false;

  @VisibleForTesting
  protected void disableFallbackForTesting() {
    this.disableFallbackForTesting = true;
  }

  protected boolean shouldFallbackToFullEvaluation() {
    return this.fallbackToFullEvaluation;
  }

  @VisibleForTesting
  protected boolean isFallbackDisabledForTesting() {
    return this.disableFallbackForTesting;
  }

  /**
   * This is fixed at false, so isFallbackEnabled always returns false.
   */
  private final boolean ENABLE_FALLBACK_FOR_PARTIAL = false;

  protected final boolean isFallbackEnabled() {
    return ENABLE_FALLBACK_FOR_PARTIAL;
  }

  @Nullable
  public EvaluationResultHandler getEvaluationResultHandler() {
    return null;
  }

  @Override
  public boolean shouldAlwaysRollbackReaction() {
    return false;
  }

  protected Optional<ExternalSideEffectListener> getExternalSideEffectListener() {
    return Optional.empty();
  }
}
