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

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianBindingsTop;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.EvaluationResultHandler;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.LexDependencyAnalyzer;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveFailedEvent;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.SaveRequestEvent.Action;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UnwrappedExpressionExceptionDelegate;
import com.torneno.core.expr.portable.EncryptionSaltProvider;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LinkConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.Eval;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentRecord;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.record.service.visitor.DiscoverAllRecordBindings;
import com.torneno.sail.contracts.SailClientState;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.SailI18NInfo;
import com.torneno.sail.contracts.SailLink;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.contracts.UiStateSerializer;
import com.torneno.sail.portable.PortableSailI18nInfo;
import com.torneno.sail.tracing.Tag;
import com.torneno.sailapplication.sail.navigation.SailNavigationUriInfoBuilder;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.Features;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.cdt.UiConfigLike;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a uiSourceResult
 */
public abstract class UiSource implements LocalSideEffectListener, EncryptionSaltProvider, ReactionTransactionControl {

  private static final Logger LOG = LoggerFactory.getLogger(UiSource.class);
  protected static final String BASE_URI;
  static {
    SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    BASE_URI = suiteConfiguration.getBaseUri();
  }

  protected static final MediaType MIME_TYPE = MediaType.parse("application/vnd.appian.tv.ui+json");

  public static final SaveRequestEvent.Action SUBMIT = new SaveRequestEvent.Action("SUBMIT", new Id(Domain.FLOW, "submit"), true, true);

  public static final SaveRequestEvent.Action SAVE = new SaveRequestEvent.Action("SAVE", new Id(Domain.FLOW, "save"), false, false);

  public static final SaveRequestEvent.Action REJECT_TASK = new SaveRequestEvent.Action("REJECT_TASK", new Id(Domain.FLOW, "rejectTask"), true, false);

  public static final SaveRequestEvent.Action UNACCEPT = new SaveRequestEvent.Action("UNACCEPT", new Id(Domain.FLOW, "unaccept"), true, false);

  protected static final Domain UI_DOMAIN = Domain.getDomain("ui");

  public static final Id SHOW_REASSIGN_MODAL = new Id(UI_DOMAIN, "showReassignModal");
  public static final SaveRequestEvent.Action SHOW_REASSIGN_MODAL_ACTION = new SaveRequestEvent.Action("SHOW_REASSIGN_MODAL", SHOW_REASSIGN_MODAL, false,
                                                                                                       false);
  public static final Id ACCEPT = new Id(Domain.FLOW, "accept");
  public static final SaveRequestEvent.Action ACCEPT_ACTION = new SaveRequestEvent.Action("ACCEPT", ACCEPT, false, false);
  public static final SaveRequestEvent.Action GO_BACK = new SaveRequestEvent.Action("GO_BACK", new Id(Domain.FLOW, "goBack"), true, false);

  public static final SaveRequestEvent.Action SAVE_VALID = new SaveRequestEvent.Action("SAVE_VALID", new Id(Domain.FLOW, "saveValid"), false, true);

  public static final SaveRequestEvent.Action VALIDATE = new SaveRequestEvent.Action("VALIDATE", new Id(Domain.FLOW, "validate"), false, true);

  public static final SaveRequestEvent.Action PROFILE = new SaveRequestEvent.Action("PROFILE", new Id(Domain.FLOW, "profile"), true, false);

  public static final SaveRequestEvent.Action UPLOAD_FILES = new SaveRequestEvent.Action("UPLOAD_FILES", new Id(Domain.FLOW, "uploadFiles"), true, true);

  static final Id FLOW_METRICS = new Id(Domain.FLOW, "metrics");

  static final Id FLOW_SAVE_METRICS = new Id(Domain.FLOW, "saveMetrics");
  private static final Id FLOW_LINKS = new Id(Domain.FLOW, "links");
  static final Id FLOW_RECALCULATE_METRICS = new Id(Domain.FLOW, "recalculateMetrics");

  public static final Id SAVE_ERRORS = new Id(Domain.SASA, "saveErrors");
  public static final Id FLOW_DIALOGS = new Id(Domain.FLOW, "dialogs");
  public static final Id FLOW_DIALOG_IDS = new Id(Domain.FLOW, "dialogIds");
  public static final Id FLOW_DIALOG_CLOSED_IDS = new Id(Domain.FLOW, "dialogClosedIds");
  public static final Id FLOW_DIALOG_SAVE_REQUESTS = new Id(Domain.FLOW, "dialogSaves");
  public static final Id FLOW_DIALOG_DUMMY_STATE = new Id(Domain.FLOW, "dialogDummyState");

  public static final Id FLOW_ACTIVE_REQUIREDNESS = new Id(Domain.FLOW, "activeRequiredness");
  public static final Id FLOW_IS_EVAL = new Id(Domain.FLOW, "isEvalMode");
  public static final Id FLOW_UPLOADS = new Id(Domain.FLOW, "uploads");
  public static final Id FLOW_BANNER_TEXT = new Id(Domain.FLOW, "bannerText");
  public static final Id FLOW_UI_TRIGGERS = new Id(Domain.FLOW, "uiTriggers");
  public static final Id FLOW_REFRESH = new Id(Domain.FLOW, "refresh");
  public static final Id FLOW_DIRTY_FLAG = new Id(Domain.FLOW, "dirty");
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
  private static final String SERVER_SUBMITTABLE_FORM_FORMAT_WRAP ="fn!with(" +
      "  local!evaluatedUi: a!uiSubmittableForm(%s, flow!dirty, flow!bannerText, flow!refresh, flow!dialogs, flow!dialogIds)," +
      "  a!util_uiSource(" +
      "evaluatedUi: local!evaluatedUi," +
      "links: flow!links," +
      "uiTriggers: flow!uiTriggers," +
      "activeRequiredness: flow!activeRequiredness," +
      "disableValidation: flow!disableValidation" +
      ")" +
      ")";

  /**
   * Holds three %s slots, filled in order by outerWrapExpression. The first takes the inner UI
   * expression's display form. The other two take IS_MULTIPART_UI_STRING_ID and
   * IGNORE_AVAILABLE_DIALOGS_STRING_ID as the last two arguments of a!uiSubmittableForm. Adding or
   * reordering a slot needs the same change in that String.format call.
   */
  private static final String SUBMITTABLE_FORM_FORMAT_WRAP = new StringBuilder().append("a!util_uiSource")
    .append("(").append("  actions: a!uiSourceSecondaryActions(),")
    .append("  evaluatedUi: a!uiSubmittableForm(a!lvTimerWrapper(%s), flow!dirty, flow!refresh, flow!dialogs, flow!dialogIds, %s, %s),")
    .append("  links: flow!links,")
    .append("  uiTriggers: flow!uiTriggers,")
    .append("  timers: flow!timers,")
    .append("  dialogIds: flow!dialogIds,")
    .append("  activeRequiredness: flow!activeRequiredness,")
    .append("  disableValidation: flow!disableValidation,")
    .append("  contextEncryptionSalt: parse!context,")
    .append("  bannerText: flow!bannerText,")
    .append("  validationLifeCycleId: flow!validationLifeCycleId")
    .append(")")
    .toString();

  public static final Id DESIGNER_UI_ID = new Id(Domain.CT, "designerUi");

  public static final Id IS_MULTIPART_UI_STRING_ID = new Id(Domain.CT, "isMultipartUiString");

  public static final Id IGNORE_AVAILABLE_DIALOGS_STRING_ID = new Id(Domain.CT, "ignoreAvailableDialogsString");

  /**
   * Evaluates whatever is bound under DESIGNER_UI_ID, which getEffectiveUiExpression sets to the
   * deferred designer tree.
   */
  @VisibleForTesting
  public static final Expression DEFAULT_WRAPPER_EXPRESSION = Expression.fromDisplayForm("a!eval(" + DESIGNER_UI_ID + ")");

  private final ImmutableMap<Id, SaveRequestEvent.Action> idToAction;
  @VisibleForTesting
  public final ImmutableMap<String, SaveRequestEvent.Action> nameToAction;
  final Domain defaultDomain;
  private final List<Domain> checkedDomains;

  private final List<SaveRequestEvent.Action> clearingActions;

  private ValidationLifeCycle validationLifeCycle;


  private PagePerformanceLogRowHolder pagePerformanceLogRowHolder;

  /**
   * client details for this uiSource request
   */
  private SailClientState sailClientState;

  protected Collection<Tag> getTracingTags() {
    return Collections.emptyList();
  }

  public static class DesignerAndWrapperParses {

    private final Parse designerParse;
    private final Parse wrapperParse;

    public DesignerAndWrapperParses(Parse designerParse, Parse wrapperParse) {
      this.designerParse = designerParse;
      this.wrapperParse = wrapperParse;
    }

    public Parse getDesignerParse() {
      return designerParse;
    }

    public Parse getWrapperParse() {
      return wrapperParse;
    }
  }

  /**
   * A fresh random salt per instance; only setSaveEncryptionSaltForTests replaces it.
   */
  private String saveEncryptionSalt = UUID.randomUUID().toString();

  protected final SailEnvironment sailEnvironment;

  /**
   * @param supportedActions
   *          an array containing the actions handled by this uiSource
   * @param defaultDomain
   *          the default Domain to assume when domain is not specified for the LocalExtendedReference(s)
   * @param domainsForDirtyCheck
   *          domains that cause the dirty flag to be set
   * @param actionsClearingDirtyFlag
   *          actions that clear the dirty flag
   * @param sailClientState
   *          client details for this uiSource request
   * @param sailEnvironment
   *          sail environment
   */
  protected UiSource(SaveRequestEvent.Action[] supportedActions, Domain defaultDomain, Domain[] domainsForDirtyCheck,
      SaveRequestEvent.Action[] actionsClearingDirtyFlag, SailClientState sailClientState, SailEnvironment sailEnvironment) {

    // A null default domain falls back to Domain.DEFAULT, so this field is never null.
    this.defaultDomain = defaultDomain == null ? Domain.DEFAULT : defaultDomain;

    HashMap<Id, SaveRequestEvent.Action> idToActionPrepare = new HashMap<>();
    HashMap<String, SaveRequestEvent.Action> nameToActionPrepare = new HashMap<>();

    // A null array leaves only VALIDATE and PROFILE registered.
    if (supportedActions != null) {
      for (SaveRequestEvent.Action supportedAction : supportedActions) {
        // When two supported actions share an id or a name, the later one in the array wins in
        // that map.
        idToActionPrepare.put(supportedAction.getId(), supportedAction);
        nameToActionPrepare.put(supportedAction.getName(), supportedAction);
      }
    }

    // VALIDATE and PROFILE are always registered, after the supported actions, so they replace any
    // supported action that shares their id or name.
    idToActionPrepare.put(VALIDATE.getId(), VALIDATE);
    nameToActionPrepare.put(VALIDATE.getName(), VALIDATE);

    idToActionPrepare.put(PROFILE.getId(), PROFILE);
    nameToActionPrepare.put(PROFILE.getName(), PROFILE);

    this.checkedDomains = new ArrayList<>();
    if (domainsForDirtyCheck != null) {
      for (Domain d : domainsForDirtyCheck) {
        checkedDomains.add(d);
      }
    }

    clearingActions = new ArrayList<>();
    if (actionsClearingDirtyFlag != null) {
      for (SaveRequestEvent.Action a : actionsClearingDirtyFlag) {
        clearingActions.add(a);
      }
    }

    // ImmutableMap.copyOf rejects null keys and values, so an action with a null id or name fails
    // construction here. The maps are frozen before the validation life cycle receives
    // nameToAction.
    nameToAction = ImmutableMap.copyOf(nameToActionPrepare);
    idToAction = ImmutableMap.copyOf(idToActionPrepare);
    this.validationLifeCycle = new ValidationLifeCycle(this, nameToAction);
    this.sailClientState = sailClientState;
    this.sailEnvironment = sailEnvironment;
  }

  protected UiSource(final Action[] supportedActions) {
    this(supportedActions, null, null, null);
  }

  protected UiSource(
      final Action[] supportedActions,
      final Domain defaultDomain,
      final Domain[] domainsForDirtyCheck,
      final Action[] actionsClearingDirtyFlag)
  {
    this(supportedActions, defaultDomain, domainsForDirtyCheck, actionsClearingDirtyFlag, null, null);
  }

  final ValidationLifeCycle getValidationLifeCycle() {
    return validationLifeCycle;
  }

  final void setValidationLifeCycle(ValidationLifeCycle vlc) {
    validationLifeCycle = vlc;
  }

  protected abstract Expression getDesignerUiExpression();

  final Parse getEffectiveUiExpression(AppianBindings sourceBindings) {
    // Expects the PROFILE binding to hold a boolean value.
    boolean profile = sourceBindings.get(PROFILE.getId()).booleanValue();

    return getEffectiveUiExpression0(sourceBindings, profile);
  }

  final Parse getEffectiveUiExpression0(AppianBindings sourceBindings, boolean profile) {
    String designerUiExpression;
    if (profile) {
      // the profiler expression reads flow!metrics
      putIfAbsent(sourceBindings, FLOW_METRICS, Dictionary.empty());
      designerUiExpression = getProfilerUiExpression();
    } else {
      designerUiExpression = getDesignerUiExpression().getDisplayExpression();
    }
    String effectiveExpression = asSubmittableForm(designerUiExpression);

    return parse(sourceBindings, designerUiExpression, effectiveExpression);
  }

  static String asSubmittableForm(String designerUiExpression) {
    return String.format(SERVER_SUBMITTABLE_FORM_FORMAT_WRAP, designerUiExpression);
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
   * Transform an exception before it is logged or thrown.
   *
   * @return transformed exception
   */
  protected Throwable transformException(Throwable t) {
    return t;
  }

  protected Domain getDefaultDomain() {
    return defaultDomain;
  }

  /**
   * Parses the wrapper and designer expressions and records the record field bindings the designer
   * expression uses. It then binds the deferred designer tree and two flags, which the wrapper
   * expression reads. These three bindings are excluded from serialization, so
   * copyNonserializedBindingsOnRestoreEvent must carry them across a restore.
   */
  protected final DesignerAndWrapperParses getEffectiveUiExpression(Expression designerUiExpression, AppianBindings sourceBindings,
                                                                    SafeTracer tracer, ExpressionEnvironment expressionEnvironment) {

    boolean isMultipartUi = isMultipartUi();
    boolean ignoreAvailableDialogs = getBooleanSdxBinding("ignoreAvailableDialogs", false);

    Parse wrapperParse = getWrapperParse(expressionEnvironment);

    Parse designerParse = sailEnvironment.getUiExpressionParser().parse(designerUiExpression, expressionEnvironment);

    discoverAndStoreAllPresentRecordFieldBindings(designerParse, sourceBindings, tracer, expressionEnvironment);

    // deferring to the initialEvalPath determines the right "runAsSystem" context
    boolean runAsSystem;
    Tree originalTree = designerParse.getParseTree();
    // A subclass forcing system mode takes precedence over the freeform rule's own setting.
    if (alwaysRunDesignerExpressionAsSystem()) {
      runAsSystem = true;
    } else if (originalTree instanceof FreeformRule) {
      // a freeform rule runs as system if the rule it refers to is a system rule
      FreeformRule rule = (FreeformRule) originalTree;
      // The rule is resolved against the initial eval path and getContextForWrapperRuleLookup(),
      // which is null unless overridden.
      runAsSystem = rule.getRule(getInitialEvalPath(), getContextForWrapperRuleLookup()).isSystem();
    } else {
      runAsSystem = false;
    }

    // The deferred tree evaluates in the parent context under the initial eval path. It is flagged
    // as inside a system rule exactly when runAsSystem is true.
    Tree designerTree = originalTree.defer(getInitialEvalPath().insideSystemRule(runAsSystem), Eval.UNSAFE_EVALUATE_EXPRESSION_IN_PARENT_CONTEXT, null);

    // The subclass hook gets the already deferred tree, so its changes keep the system-rule
    // setting chosen above.
    Tree modifiedDesignerTree = modifyDesignerTree(designerTree);

    // Stored as a parse tree value so that the wrapper's a!eval of DESIGNER_UI_ID evaluates it.
    sourceBindings.set(DESIGNER_UI_ID, Type.PARSE_TREE.valueOf(modifiedDesignerTree));

    sourceBindings.set(IS_MULTIPART_UI_STRING_ID, Type.getBooleanValue(isMultipartUi));

    sourceBindings.set(IGNORE_AVAILABLE_DIALOGS_STRING_ID, Type.getBooleanValue(ignoreAvailableDialogs));

    return new DesignerAndWrapperParses(designerParse, wrapperParse);
  }

  /**
   * The wrapper expression that gets wrapped around the inner UI expression.
   *
   * @param designerUiContextId
   * @return the inner wrapper expression
   */
  protected Expression getInnerWrapperExpression(Id designerUiContextId) {
    return DEFAULT_WRAPPER_EXPRESSION;
  }

  protected Parse getWrapperParse(ExpressionEnvironment expressionEnvironment) {

    // getEffectiveUiExpression fills DESIGNER_UI_ID, so an overriding inner wrapper must read the
    // designer UI from the id it is given.
    Expression expression = outerWrapExpression(getInnerWrapperExpression(DESIGNER_UI_ID));

    return sailEnvironment.getUiExpressionParser().parse(expression, expressionEnvironment);
  }

  /**
   * Hook for subclasses to modify the deferred designer tree before it is bound.
   *
   * @return the tree to bind as the designer UI
   */
  protected Tree modifyDesignerTree(Tree tree) {
    return tree;
  }

  @VisibleForTesting
  public static Expression outerWrapExpression(Expression innerExpression) {
    // The inner expression is a format argument, not the format string, so a % in its display form
    // is copied through unchanged.
    return Expression.fromDisplayForm(String.format(SUBMITTABLE_FORM_FORMAT_WRAP,
      innerExpression.getDisplayExpression(), IS_MULTIPART_UI_STRING_ID, IGNORE_AVAILABLE_DIALOGS_STRING_ID
    ));
  }


  /**
   * @return the context used to look up a freeform designer rule, or null
   */
  protected AppianScriptContext getContextForWrapperRuleLookup() {
    return null;
  }

  /**
   * Copy over bindings that are not serialized for restore after they're re-initialized
   */
  final void copyNonserializedBindingsOnRestoreEvent(AppianBindings source, AppianBindings destination) {
    // Must stay in step with includeInSerializedContext. Every id excluded there has to be copied
    // here, or the restored context lacks it.
    destination.set(DESIGNER_UI_ID, source.get(DESIGNER_UI_ID));
    destination.set(IS_MULTIPART_UI_STRING_ID, source.get(IS_MULTIPART_UI_STRING_ID));
    destination.set(IGNORE_AVAILABLE_DIALOGS_STRING_ID, source.get(IGNORE_AVAILABLE_DIALOGS_STRING_ID));
  }

  /**
   * @return true if the designer expression should always be run as system
   */
  protected boolean alwaysRunDesignerExpressionAsSystem() {
    return false;
  }

  /**
   * @return true if the designer expression should always be re-searched for a record type if needed, even if it has
   * been searched for before.
   */
  protected boolean alwaysRediscoverRecordFields() {
    return false;
  }

  protected final void discoverAndStoreAllPresentRecordFieldBindings(
      Parse parsedExpression, AppianBindings sourceBindings, SafeTracer tracer, ExpressionEnvironment expressionEnvironment) {
    try (CloseableSpan closeableSpan = tracer.createCloseableSpan("UiSource#discoverAndStoreAllPresentRecordFieldBindings")) {
      DiscoverAllRecordBindings.discoverAndStoreAllPresentRecordBindings(parsedExpression, sourceBindings, alwaysRediscoverRecordFields(),
          expressionEnvironment);
    }
  }

  /**
   * UiSources representing multipart documents should override this method.
   *
   * @return Whether this UiSource represents a multipart document upload.
   */
  protected boolean isMultipartUi() {
    return false;
  }

  /**
   * Gets the initial bindings which includes {@link #getInitialBindings0()} with any required default values filled in,
   * e.g. {@link UiSourceBindings#FLOW_DIALOG_IDS}
   *
   * @return the initial bindings for this UiSource
   */
  public final AppianBindings getInitialBindings() {
    // checkNotNull fails the call when getInitialBindings0 returns null. Every default below is
    // written only when the id is not already bound, so subclass and client-state values take
    // precedence.
    AppianBindings initialBindings = PortablePreconditions.checkNotNull(getInitialBindings0());
    // Every registered action id, including VALIDATE and PROFILE, starts bound to null.
    for (Id id : idToAction.keySet()) {
      putIfAbsent(initialBindings, id, Type.NULL.valueOf(null));
    }
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_ACTIVE_REQUIREDNESS, Type.LIST_OF_STRING.valueOf(new String[0]));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_UPLOADS, Type.DICTIONARY.valueOf(null));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_BANNER_TEXT, Type.NULL.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_UI_TRIGGERS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_TIMERS, Type.MAP.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_LV_TIMER_REQUESTED, Type.MAP.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_LV_TIMER_ACTIVATED, Type.MAP.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DIALOG_SAVE_REQUESTS, Dictionary.empty());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DIALOG_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DIALOGS, Dictionary.empty());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DIALOG_DUMMY_STATE, Dictionary.empty());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DIALOG_CLOSED_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_IS_EVAL, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_IS_FIRST_EVAL, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_REFRESH, Type.NULL.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_EVALUATION_EPOCH, Type.INTEGER.valueOf(0));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_REFRESH_AFTER_RECORD_ACTION, Type.INTEGER.valueOf(0));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_REFRESH_AFTER_RECORD_SMART_SERVICE, Type.INTEGER.valueOf(0));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_REFRESH_AFTER_EXTERNAL_REACTION, Type.INTEGER.valueOf(0));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_FORM_FACTOR_REFRESH_COUNT, Type.INTEGER.valueOf(0));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_USER_FILTER_SET_DATA, Type.MAP.valueOf(ImmutableDictionary.empty()));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_COMPONENT_PATH_TO_EXPAND, Type.INTEGER.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    putIfAbsent(initialBindings, PROFILE.getId(), Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    putIfAbsent(initialBindings, FLOW_RECALCULATE_METRICS, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_SHOULD_RECORD_UPDATES, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_RECORDED_USER_UPDATES, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DISABLE_VALIDATION, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_FORM_FACTORS, Type.LIST_OF_STRING.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_ASYNC_EVENT_STREAMS, Type.MAP.valueOf(ImmutableDictionary.empty()));
    putIfAbsent(initialBindings, FLOW_SAVE_METRICS, Type.MAP.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DYNAMIC_PARALLEL_SLOW, Type.LIST_OF_INTEGER.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_DYNAMIC_PARALLEL_FAST, Type.LIST_OF_INTEGER.nullValue());
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_TEST_COUNT, Type.INTEGER.valueOf(0));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_VALIDATION_LIFE_CYCLE_ID, Type.INTEGER.valueOf(0));

    for (Id id : ValidationLifeCycle.getValidationBindingIds()) {
      putIfAbsent(initialBindings, id, Type.NULL.nullValue());
    }

    // Unlike the defaults around it, FLOW_LINKS is always overwritten with the current hypermedia
    // controls.
    updateHyperMediaControls(initialBindings, getHypermediaControls(sailEnvironment.getBaseUri()));
    // The parse context is this source's encryption salt, the same value that drives equals and
    // hashCode.
    putIfAbsent(initialBindings, AppianBindings.PARSE_CONTEXT, Type.STRING.valueOf(getEncryptionSalt()));
    putIfAbsent(initialBindings, UiSourceBindings.EVAL_START_TIME, Type.TIMESTAMP.valueOf(Cast.toKTimestamp(System.currentTimeMillis())));
    putIfAbsent(initialBindings, UiSourceBindings.FLOW_ES_ID, Type.STRING.nullValue());
    // Each call that finds no key bound creates a new random one.
    putIfAbsent(initialBindings, UiSourceBindings.ENV_CONTEXT_CACHE_KEY, Type.STRING.valueOf(UUID.randomUUID().toString()));
    return initialBindings;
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
    updateHyperMediaControls(bindings, getHypermediaControls(BASE_URI));
    // The parse context binding carries the encryption salt; an existing value is kept.
    putIfAbsent(bindings, PARSE_CONTEXT, STRING.valueOf(getEncryptionSalt()));

    return bindings;
  }

  /**
   * UiSources can override this to skip validating the user uuid of a serialized context.
   *
   * @return whether the user uuid of a serialized context should be validated
   */
  public boolean shouldValidateSerializedContextUserUuid(){
    return true;
  }

  protected void updateHyperMediaControls(AppianBindings bindings, List<SailLink> links) {
    Value linksValue;
    Type linkListType = Type.getType(LinkConstants.QNAME).listOf();
    // A null or empty list binds null to FLOW_LINKS, not an empty list.
    if (links == null || links.isEmpty()) {
      linksValue = Type.NULL.valueOf(null);
    } else {
      Stream<com.torneno.core.data.Record> linksStream = links.stream().map(UiSource::convertSailLink);
      com.torneno.core.data.Record[] linksArray = linksStream.toArray(com.torneno.core.data.Record[]::new);
      linksValue = linkListType.valueOf(linksArray);
    }
    bindings.set(FLOW_LINKS, linksValue);
  }

  /**
   * Presence is tested with internallyContainsKey, so an id already bound to a null value counts
   * as present and is not replaced.
   */
  static void putIfAbsent(AppianBindings bindings, Id id, Value value) {
    if (!bindings.internallyContainsKey(id)) {
      bindings.set(id, value);
    }
  }

  /**
   * Writes when the id is absent or its value differs by equals. An equal value is left in place
   * without a write.
   */
  static void putIfAbsentOrDifferent(AppianBindings bindings, Id id, Value value) {
    if (!bindings.internallyContainsKey(id)) {
      bindings.set(id, value);
    } else if (!Objects.equals(bindings.get(id), value)) {
      bindings.set(id, value);
    }
  }

  /**
   * Specifies that the SAIL /stateful client request parameter should be evaluated.
   *
   * @return should honor attempts to opt into stateful.
   */
  protected boolean isHonorStatefulRequest() {
    return true;
  }

  /**
   * @return the uiSource specific bindings with the client state bindings added
   */
  protected AppianBindings getInitialBindings0() {
    return getBindingsWithClientState(addClientStateBindings(getUiSourceSpecificBindings(), sailClientState));
  }

  /**
   * Sources that need to add further bindings should override this
   *
   * @param bindings
   * @return bindings where the implementing classes have added their bindings
   */
  protected AppianBindings getBindingsWithClientState(AppianBindings bindings) {
    return bindings;
  }

  protected SailClientState getSailClientState() {
    return sailClientState;
  }

  public void setSailClientState(SailClientState sailClientState) {
    this.sailClientState = sailClientState;
  }

  /**
   * Pre-populate a set of needed bindings based on client details such as user agent, locale, features, uri info and
   * statefulness
   *
   * @param bindings
   * @param clientState
   * @return original bindings provided + modified with additional bindings if required for this source
   */
  public static AppianBindingsTop addClientStateBindingsTop(AppianBindingsTop bindings, SailClientState clientState) {
    return (AppianBindingsTop) addClientStateBindings(bindings, clientState);
  }

  /**
   * Pre-populate a set of needed bindings based on client details such as user agent, locale, features, uri info and
   * statefulness
   *
   * @param bindings
   * @param clientState
   * @return original bindings provided + modified with additional bindings if required for this source
   */
  public static AppianBindings addClientStateBindings(AppianBindings bindings, SailClientState clientState) {
    // With null bindings or a null client state, the bindings are returned unchanged, possibly
    // null.
    if (bindings != null && clientState != null) {
      Value userAgentBinding = clientState.getUserAgentBinding();
      if (userAgentBinding != null) {
        // User agent, client and the three env defaults below are only set when absent, so values
        // already bound win. Later values use putIfAbsentOrDifferent and follow the current
        // request.
        UiSource.putIfAbsent(bindings, UiSourceBindings.ENV_CLIENT_USERAGENT, userAgentBinding);
      }
      Value userAgentClientBinding = clientState.getUserAgentClientBinding();
      if (userAgentClientBinding != null) {
        UiSource.putIfAbsent(bindings, UiSourceBindings.ENV_CLIENT, userAgentClientBinding);
      }

      UiSource.putIfAbsent(bindings, UiSourceBindings.ENV_UI_OFFLINE_ENABLED, Value.FALSE);
      UiSource.putIfAbsent(bindings, UiSourceBindings.ENV_CAPTURE_SUBMISSION_LOCATION, Value.FALSE);
      UiSource.putIfAbsent(bindings, UiSourceBindings.ENV_SUBMISSION_LOCATION, Type.NULL.nullValue());

      // the client mode is always refreshed, not only set when absent
      Value clientMode = clientState.getClientModeBinding();
      if (clientMode != null) {
        UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_MODE, clientMode);
      }

      boolean isRecordActionDialog = clientState.isRecordActionDialog();
      // Always written, as true or false.
      UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_IN_RECORD_ACTION_DIALOG, Value.valueOf(isRecordActionDialog));

      Value clientStateFields = clientState.getStateFieldsValue();
      if (clientStateFields != null) {
        UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_STATE_METADATA, clientStateFields);
      }

      // Request Locale (set only when a locale was passed)
      Locale locale = clientState.getLocale();
      if (locale != null) {
        UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_LOCALE, Type.STRING.valueOf(locale.toLanguageTag()));
      }

      FormFormats formFormat = clientState.getFormFormat();
      if (formFormat != null) {
        UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_FORMFORMAT, Type.STRING.valueOf(formFormat.name()));
      }

      // Request features
      Features features = clientState.getFeatures();
      if (features != null) {
        FluentDictionary featuresDictionary = FluentDictionary.create();
        // Holds "_HEXCODE" with features.toString(), plus one boolean entry per Features.Feature
        // constant keyed by its toString.
        featuresDictionary.put("_HEXCODE", Type.STRING.valueOf(features.toString()));
        for (Features.Feature feature : Features.Feature.values()) {
          featuresDictionary.put(feature.toString(), Type.getBooleanValue(features.supports(feature)));
        }
        // value to be passed into expressions
        UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_FEATURES, featuresDictionary.toValue());
        if (LOG.isDebugEnabled()) {
          LOG.debug("Adding client features to the bindings -- supportsReactClient: "
            + features.supportsReactClient());
        }
      }

      List<String> pathSegments = clientState.getUriPathSegments();
      if (pathSegments != null) {
        // Empty segments are dropped from the path, while isDirectoryRequest still sees the
        // original list with its trailing empty segment.
        String[] path = createPathSegmentsArray(pathSegments, clientState.supportsSailNavigation());
        boolean isDirectoryRequest = isDirectoryRequest(pathSegments);
        Map<String, List<String>> queryMap = clientState.getUriQueryParameters();
        ImmutableDictionary query = createQueryImmutableDictionary(queryMap);
        ImmutableDictionary uriInfoImmutableDictionary =
          SailNavigationUriInfoBuilder.get()
          .path(path).query(query)
          .isDirectoryRequest(isDirectoryRequest).build();

        UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_URI_INFO, Type.MAP.valueOf(uriInfoImmutableDictionary));
      }

      Value isClientStateful = clientState.isUsingStatefulSail() ? Value.TRUE : Value.FALSE;
      UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_STATEFUL, isClientStateful);

      // Read back from the bindings, so a value the caller bound earlier takes precedence over the
      // FALSE default set above.
      boolean isUiOfflineEnabled = bindings.get(UiSourceBindings.ENV_UI_OFFLINE_ENABLED).booleanValue();
      boolean isOfflineMobile = features != null ? features.supportsOffline() : false;
      Value formFactorValue = Type.STRING.nullValue();

      // The fallback applies only when offline UI is enabled, the client supports offline, and
      // both user agent and form format are known. Otherwise the client's initial form factor is
      // used, or a null string when it has none.
      if (isUiOfflineEnabled && isOfflineMobile && userAgentBinding != null && formFormat != null) {
        formFactorValue = PageFormFactor.getFallback(isOfflineMobile, userAgentBinding.toString(), formFormat).asValue();
      } else {
        PageFormFactor initialFormFactor = clientState.getInitialFormFactor();
        formFactorValue = initialFormFactor != null ? initialFormFactor.asValue() : formFactorValue;
      }
      // Always written, so a null form factor replaces a previously bound one.
      UiSource.putIfAbsentOrDifferent(bindings, UiSourceBindings.ENV_CLIENT_FORM_FACTOR, formFactorValue);
    }
    return bindings;
  }

  /**
   * Drops empty segments. Example: ["suite","sites","",""] becomes ["suite","sites"]. An all-empty
   * list gives a zero-length array, and SAIL navigation clients also get a warning logged.
   */
  private static String[] createPathSegmentsArray(List<String> pathSegments, boolean supportsSailNav) {
    if (pathSegments == null) {
      if (supportsSailNav) {
        LOG.warn("pathSegments is null. This will result in a 403 on evaluation or a System Error on reevaluation for SAIL Navigation");
      }
      return new String[0];
    } else {
      String[] pathArray = pathSegments.stream().filter(segment -> !segment.isEmpty()).toArray(String[]::new);
      if (pathArray.length == 0 && supportsSailNav) {
        LOG.warn("pathSegments is empty. This will result in a 403 on evaluation or a System Error on reevaluation for SAIL Navigation");
      }
      return pathArray;
    }
  }

  private static boolean isDirectoryRequest(List<String> pathSegments) {
    if (pathSegments == null) {
      return false;
    }
    if (pathSegments.isEmpty()) {
      return false;
    }
    // an empty last path segment marks a directory request
    String finalSegment = pathSegments.get(pathSegments.size() - 1);
    // Example: ["sites","home",""] is a directory request; ["sites","home"] is not.
    return "".equals(finalSegment);
  }

  private static ImmutableDictionary createQueryImmutableDictionary(Map<String, List<String>> query) {
    if (query == null) {
      return null;
    }

    // sort the query by keys to ensure consistent iteration order
    Map<String, List<String>> sortedByKeysMap = new TreeMap<>(query);

    // Normalize the query parameters to be case-insensitive: the result has unique lower case keys,
    // where the values from duplicate keys are aggregated into a single list
    Map<String, List<String>> keyCaseInsensitiveMap = new LinkedHashMap<>();
    // Keys arrive sorted case-sensitively, so uppercase variants come first and their values are
    // added first. Example: {"b":["1"], "B":["2"], "a":["3"]} sorts to B, a, b and folds to
    // {"b":["2","1"], "a":["3"]}. The folded keys keep first-seen order, b then a.
    for (Map.Entry<String, List<String>> entry : sortedByKeysMap.entrySet()) {
      // toLowerCase with no argument follows the casing rules of the JVM default locale.
      String lowerCaseKey = entry.getKey().toLowerCase();
      keyCaseInsensitiveMap.computeIfAbsent(lowerCaseKey, k -> new ArrayList<>()).addAll(entry.getValue());
    }

    int querySize = keyCaseInsensitiveMap.size();
    String[] uniqueKeys = new String[querySize];
    Value[] values = new Value[querySize];
    int index = 0;
    for (Map.Entry<String, List<String>> entry : keyCaseInsensitiveMap.entrySet()) {
      uniqueKeys[index] = entry.getKey();
      List<String> existingListOfStrings = entry.getValue();
      // A key with exactly one value becomes a single string. Any other count, including zero,
      // becomes a list of strings. So "a" with ["3"] yields "3", while "b" with ["2","1"] yields a
      // two-element list.
      values[index] = existingListOfStrings.size() == 1
        ? Type.STRING.valueOf(existingListOfStrings.get(0))
        : Type.LIST_OF_STRING.valueOf(existingListOfStrings.toArray(new String[0]));
      index++;
    }
    return new ImmutableDictionary(uniqueKeys, values);
  }

  /**
   * Pre populate SAIL bindings known by the ui source
   *
   * @return bindings corresponding to supplied parameters
   */
  protected abstract AppianBindings getUiSourceSpecificBindings();

  public abstract String getEncryptionSalt();

  /**
   * @return null or a key to trigger caching this uiSource based on the bindings
   */
  protected String getCacheKey() {
    return null;
  }

  /**
   * Retrieve a list of SailLink objects that correspond to the list of hypermedia controls currently valid
   * for the logged in user and Site accessed
   *
   * @param baseUri
   *          The appian site the user is currently accessing
   *
   * @return List of SailLinks containing the relations and HREFS of all currently valid hypermedia controls
   */
  protected abstract List<SailLink> getHypermediaControls(String baseUri);

  /**
   * Whether or not this uiSource represents a tempo form or legacy form UI.
   *
   * Override this method to return true for SPB forms and legacy forms.
   */
  protected boolean isTempoOrLegacyForm() {
    return false;
  }

  @Deprecated
  public abstract FormFormats getFormFormats();

  void clearDirtyFlag(AppianBindings bindings) {
    bindings.set(UiSourceBindings.FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
  }

  /**
   * @param action
   * @param bindings
   * @return true if the dirty flag has been reset
   */
  private boolean dirtyFlagOffCheck(SaveRequestEvent.Action action, AppianBindings bindings) {
    // Clearing actions are matched with List.contains, i.e. by equals.
    if (clearingActions.contains(action)) {
      bindings.set(UiSourceBindings.FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
      return true;
    }
    return false;
  }

  private boolean dirtyFlagOnCheck(Domain domain, AppianBindings bindings) {
    if (checkedDomains.contains(domain)) {
      bindings.set(UiSourceBindings.FLOW_DIRTY_FLAG, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
      return true;
    }
    return false;
  }


  @Override
  public final Value<?> onSave(LocalSideEffect localSideEffect) {
    Id bindingId = localSideEffect.getTopLevelBindingId();
    Action action = idToAction.get(bindingId);
    if (action != null) {
      onAction(action, localSideEffect);
    }
    onSave0(localSideEffect);
    return localSideEffect.getNewValue();
  }

  /**
   * Process a single LocalSideEffect that is part of a SaveRequestEvent
   *
   * @param localSideEffect
   * @param currentSaveRequestNotNull
   * @param saveRequest
   * @return Value to return out of save
   */
  public final Value<?> onSave(LocalSideEffect localSideEffect, boolean currentSaveRequestNotNull, SaveRequest saveRequest) {

    // Only side effects whose top-level binding id is a registered action reach onAction. onSave0
    // runs for every side effect, after any action handling.
    SaveRequestEvent.Action action = idToAction.get(localSideEffect.getTopLevelBindingId());
    if (action != null) {
      onAction(action, localSideEffect);
    }

    onSave0(localSideEffect, currentSaveRequestNotNull, saveRequest);

    // The side effect's new value is returned unchanged.
    return localSideEffect.getNewValue();
  }

  public final void onSaveRequest(SaveRequestEvent saveRequestEvent) throws SaveCompleted {
    String codedEvalPath = saveRequestEvent.getSource().toString();

    // The action is resolved from the save's eval path through the validation life cycle, not from
    // the side effects.
    SaveRequestEvent.Action action = validationLifeCycle.getActiveAction(codedEvalPath);
    if (action != null) {
      // For an action that triggers a flow change, the default onFlowChange has already thrown by
      // this point. The dirty check below is then not reached.
      onAction(action, saveRequestEvent);
    }

    AppianBindings globalBindings = saveRequestEvent.getGlobalContext().getBindings();

    for (LocalSideEffect localSideEffect : saveRequestEvent.getSideEffects()) {
      Id topLevelBindingId = localSideEffect.getTopLevelBindingId();
      // A side effect without a top-level binding id can never mark the form dirty.
      if (topLevelBindingId == null) {
        continue;
      }

      // Runs after onAction, so a clearing action resets the flag first. A dirty-domain side
      // effect in the same event then sets it again.
      if (dirtyFlagOnCheck(topLevelBindingId.getDomain(), globalBindings)) {
        // no need to check the rest of the side effects, the dirty flag is set
        break;
      }
    }

    // VALIDATE ends the save with a DismissalEvent, but only after requiredness and the dirty flag
    // have been updated.
    if (VALIDATE.equals(action)) {
      throw new DismissalEvent(action, saveRequestEvent);
    }
  }

  /**
   * Handle the received action described by the source.
   *
   * @param action           The triggered action
   * @param localSideEffect  The side effect that triggered the action
   */
  private final void onAction(SaveRequestEvent.Action action, LocalSideEffect localSideEffect) {
    onAction(action, new SaveRequestEvent(localSideEffect));
  }

  /**
   * Handle the received action described by the source, switching to a new Sail UI if the action triggers a flow
   * change.
   *
   * @param action           The triggered action
   * @param saveRequestEvent A {@link SaveRequestEvent} describing the source of the triggering action
   */
  private final void onAction(SaveRequestEvent.Action action, SaveRequestEvent saveRequestEvent) {
    // Checked before any binding changes, so a rejected SAVE leaves the dirty flag and
    // requiredness as they were.
    if (SAVE.equals(action) && sailEnvironment.getSailFileUploadHandler().hasSailFileUploads(saveRequestEvent.getGlobalContext())) {
      throw new SaveOperatorRuntimeException(
          new UnwrappedExpressionExceptionDelegate(ErrorCode.INLINE_FILE_UPLOAD_SAVE_NOT_SUPPORTED),
          false);
    }

    AppianBindings bindings = saveRequestEvent.getGlobalContext().getBindings();
    // configured clearing actions reset the dirty flag
    dirtyFlagOffCheck(action, bindings);
    if (action.triggerValidation()) {
      // validation groups are looked up by the eval path of the saveInto
      String codedEvalPath = saveRequestEvent.getSource().toString();
      // Replaces FLOW_ACTIVE_REQUIREDNESS with the groups active for this eval path. An empty set
      // binds an empty list.
      Set<String> validationGroups = validationLifeCycle.getActiveValidationGroups(codedEvalPath);
      bindings.set(UiSourceBindings.FLOW_ACTIVE_REQUIREDNESS, Type.LIST_OF_STRING.valueOf(validationGroups.toArray(new String[] {})));
    }

    if (action.triggerFlowChange()) {
      // onAction0 runs first. onFlowChange then throws a DismissalEvent unless overridden.
      onAction0(action, saveRequestEvent);
      onFlowChange(action, saveRequestEvent);
    } else {
      try {
        onAction0(action, saveRequestEvent);
      } catch (DismissalEvent e) {
        LOG.error(action + " cannot trigger a flow change!");
      }
    }
  }

  @Deprecated
  protected void onAction0(SaveRequestEvent.Action action, SaveRequestEvent saveRequestEvent) {
  }

  protected void onFlowChange(SaveRequestEvent.Action action, SaveRequestEvent saveRequestEvent) {
    throw new DismissalEvent(action, saveRequestEvent);
  }

  @Override
  public final int hashCode() {
    // Identity is the encryption salt. Two sources of the same concrete class with the same salt
    // are equal; different concrete classes never are.
    return Objects.hashCode(getEncryptionSalt());
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }
    final UiSource other = (UiSource) o;
    return Objects.equals(this.getEncryptionSalt(), other.getEncryptionSalt());
  }

  /**
   * Override this method to create a new userContext
   *
   * @return null or a string representing user context
   */
  public String getUserContextOverride() {
    return null;
  }

  /**
   * @return the path for the root expression being evaluated.
   */
  protected EvalPath getInitialEvalPath() {
    return EvalPath.init();
  }

  /**
   * Return true if the given {@link Id} should be included in the serialized context.
   *
   * @param id
   *          serialization id
   * @return true if {@code id} should be included
   */
  protected boolean includeInSerializedContext(Id id) {
    // Each id excluded here must also be copied in copyNonserializedBindingsOnRestoreEvent.
    if (DESIGNER_UI_ID.equals(id) || IS_MULTIPART_UI_STRING_ID.equals(id) || IGNORE_AVAILABLE_DIALOGS_STRING_ID.equals(id)) {
      return false;
    }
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

  /**
   * Called after uiSource has saved, before initial evaluation of uiSource
   */
  protected void onInit() {
  }

  /**
   * Called after uiSource has finished evaluation and context persistence and before it is posted back to the client
   */
  protected void onEnd() {
  }

  /**
   * Invoked after a single LocalSideEffect of a save has been processed. Allows UiSource implementations to override
   * and perform additional operations.
   *
   * @param localSideEffect
   *          : the LocalSideEffect instance, e.g. SaveGlobal, SaveInto
   * @param currentSaveRequestNotNull
   * @param saveRequest
   */
  protected void onSave0(LocalSideEffect localSideEffect, boolean currentSaveRequestNotNull, SaveRequest saveRequest) {
  }

  protected void onSave0(LocalSideEffect localSideEffect) {
  }

  protected void onSaveCompleted(SaveCompleted saveCompleted, AppianScriptContext context) {
  }

  /**
   * Invoked on a SaveCompleted. This allows UiSource implementations to override saveCompleted handling behavior.
   *
   * @param saveCompleted
   * @param scriptContext
   * @param saveRequest
   */
  protected void onSaveCompleted(SaveCompleted saveCompleted, AppianScriptContext scriptContext, SaveRequest saveRequest) {
  }

  /**
   * Invoked when a DismissalEvent is being thrown.
   *
   * @param dismissalEvent
   * @param scriptContext
   */
  protected void onDismissalEvent(DismissalEvent dismissalEvent, AppianScriptContext scriptContext) {
  }

  /**
   * Invoked when a save target cannot be found.
   */

  protected void onSaveTargetNotFound() {
  }

  /**
   * Invoked after successfully evaluating the Ui
   */
  protected void onEvaluationSuccess() {
  }

  /**
   * Invoked after unsuccessfully evaluating the Ui
   */
  protected void onEvaluationError() {
  }

  /**
   * Invoked after SaveFailedEvent is thrown
   *
   * @param saveFailedEvent
   * @param scriptContext
   */
  protected void onSaveFailed(SaveFailedEvent saveFailedEvent, AppianScriptContext scriptContext) {
  }

  /**
   * Places a SaveFailedEvent into the Save Errors global binding for displaying in the UI.
   *
   * @param saveFailedEvent
   * @param scriptContext
   */
  protected void placeSaveFailureInBindings(SaveFailedEvent saveFailedEvent, AppianScriptContext scriptContext) {
    // The message is localized with the script context's locale. The binding becomes a dictionary
    // of valid=false, syntaxError=false and value=message, and the event is marked handled
    // afterwards.
    Value errorMessage = Type.STRING.valueOf(saveFailedEvent.getErrorMessage(scriptContext.getLocale()));
    Value falseValue = Type.getBooleanValue(false);
    Value[] valueArray = {falseValue, falseValue, errorMessage};
    String[] keyArray = {"valid", "syntaxError", "value"};
    Dictionary saveErrors = new Dictionary(keyArray, valueArray);
    AppianBindings bindings = scriptContext.getBindings();
    bindings.set(UiSourceBindings.SAVE_ERRORS, Type.DICTIONARY.valueOf(saveErrors));
    saveFailedEvent.markAsHandled();
  }

  /**
   * Remove the Save Errors binding from the global bindings
   *
   * @param topLevelBindings
   */
  protected void clearSaveErrorBindings(AppianBindings topLevelBindings) {
    // The binding stays present with a null value rather than being removed from the bindings.
    topLevelBindings.set(UiSourceBindings.SAVE_ERRORS, Type.NULL.getNull());
  }

  protected void onAfterContextSerialization(Value<String> encryptedContext) {
  }

  /**
   * Override if we should not clear the flow!lvTimerActivated bindings before context serialization.
   */
  protected boolean shouldClearTimerActivations() {
    return true;
  }

  /**
   * Prepare context for serialization.
   *
   * @param context
   *          the top level script context
   */
  final void onBeforeContextSerialization(AppianScriptContextTop context) {
    // Per-evaluation bindings are reset before serialization so they do not carry into the next
    // evaluation. The subclass hook runs last and can override any of them.
    AppianBindings topLevelBindings = context.getBindings();
    topLevelBindings.set(UiSourceBindings.FLOW_UI_TRIGGERS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    topLevelBindings.set(UiSourceBindings.FLOW_TIMERS, Type.MAP.nullValue());
    if (shouldClearTimerActivations()) {
      topLevelBindings.set(UiSourceBindings.FLOW_LV_TIMER_ACTIVATED, Type.MAP.nullValue());
    }
    topLevelBindings.set(UiSourceBindings.FLOW_LV_TIMER_REQUESTED, Type.MAP.nullValue());
    topLevelBindings.set(UiSourceBindings.FLOW_DIALOG_CLOSED_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    topLevelBindings.set(UiSourceBindings.FLOW_BANNER_TEXT, Type.NULL.getNull());
    setEvalPathSegmentCodes(context, topLevelBindings);

    // Expects at least two entries: index 0 feeds the slow list and index 1 the fast list.
    Value[] dynamicParallelBindings = context.getDynamicResourceBoundCategoriesAsValue();
    topLevelBindings.set(UiSourceBindings.FLOW_DYNAMIC_PARALLEL_SLOW, dynamicParallelBindings[0]);
    topLevelBindings.set(UiSourceBindings.FLOW_DYNAMIC_PARALLEL_FAST, dynamicParallelBindings[1]);

    topLevelBindings.set(UiSourceBindings.FLOW_REFRESH, Type.NULL.getNull());

    topLevelBindings.set(UiSourceBindings.FLOW_DIALOGS, Dictionary.empty());

    String[] formFactors = context.getFormFactors();
    Value<String[]> formFactorsListValue = Type.LIST_OF_STRING.valueOf(formFactors);
    topLevelBindings.set(UiSourceBindings.FLOW_FORM_FACTORS, formFactorsListValue);

    topLevelBindings.set(UiSourceBindings.FLOW_TEST_COUNT, Type.INTEGER.valueOf(0));

    // The start time is removed, not nulled, so the putIfAbsent in updateLiveBindings or
    // getInitialBindings sets a fresh one for the next evaluation.
    topLevelBindings.remove(UiSourceBindings.EVAL_START_TIME);

    topLevelBindings.set(UiSourceBindings.FLOW_ES_ID, Type.STRING.nullValue());

    String[] asyncInFlightKeys = context.getCurrentAsyncInFlightKeys();
    // When nothing is in flight, the binding keeps whatever value it already had; it is not
    // cleared.
    if (asyncInFlightKeys.length > 0) {
      // remember the async evaluations still in flight for the next evaluation
      topLevelBindings.set(UiSourceBindings.FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT, Type.LIST_OF_STRING.valueOf(asyncInFlightKeys));
    }

    onBeforeContextSerialization0(topLevelBindings);
  }

  /**
   * UiSource-specific {@link #onBeforeContextSerialization(AppianScriptContextTop)}.
   *
   * @param topLevelBindings
   */
  protected void onBeforeContextSerialization0(AppianBindings topLevelBindings) {
  }

  protected void setEvalPathSegmentCodes(AppianScriptContextTop context, AppianBindings topLevelBindings) {
    topLevelBindings.set(UiSourceBindings.FLOW_EVAL_PATH_SEGMENT_CODES, Type.LIST_OF_STRING.valueOf(context.evalPathSegmentsAsStringArray()));
  }

  private static final Value[] CONTEXT_PATH = { Type.STRING.valueOf("context") };
  private static final Value[] UUID_PATH = { Type.STRING.valueOf("uuid") };
  private static final Value[] I18N_INFO_PATH = { Type.STRING.valueOf("i18nInfo") };
  private static final Value[] FORM_FACTORS_PATH = { Type.STRING.valueOf("formFactors") };
  private static final Value[] LAST_EVALUATED_FORM_FACTOR_PATH = { Type.STRING.valueOf("lastEvaluatedFormFactor") };
  private static final Value[] ASYNC_EVENT_STREAMS_PATH = { Type.STRING.valueOf("asyncEventStreams") };

  /**
   * Sail event handler method called after evaluation of the ui source expression.
   *
   * @param previousUi
   * @param newUi
   *          the result of the ui source evaluation
   * @param contextContainer
   *          the context to pass to the next evaluation
   * @param detachedBindings
   * @param session
   *          sail session
   */
  final Value<com.torneno.core.data.Record> onUiResult(
      SailPreviousUiConfig previousUi, Value<com.torneno.core.data.Record> newUi,
      ContextContainer contextContainer, AppianBindings detachedBindings, Session session) {

    // The client state and its features must be set here. Clients supporting non-string context
    // get the structured value; others get the string form.
    Value<?> contextContainerValue = getSailClientState().getFeatures().supportsNonStringContext()
      ? contextContainer.toValue()
      : contextContainer.toStringValue();

    newUi = newUi.update(session, contextContainerValue, UiSource.CONTEXT_PATH);


    // feed in the incoming uuid if there is one.
    String incomingUuid = previousUi != null ? previousUi.getUuid() : null;
    // Reuses the previous UI's uuid. A null or empty one is replaced by a new random uuid.
    Value<String> uuidValue = Type.STRING.valueOf(Strings.isNullOrEmpty(incomingUuid) ? UUID.randomUUID().toString() : incomingUuid);
    newUi = newUi.update(session, uuidValue, UUID_PATH);

    // The session must be an AppianScriptContext for this and the casts below.
    Value i18nInfoValue = getI18nInfoValue(previousUi, (AppianScriptContext) session);
    newUi = newUi.update(session, i18nInfoValue, I18N_INFO_PATH);

    String[] formFactors = ((AppianScriptContext) session).getFormFactors();
    Value<String[]> formFactorsValue = Type.LIST_OF_STRING.valueOf(formFactors);
    newUi = newUi.update(session, formFactorsValue, FORM_FACTORS_PATH);

    String lastEvaluatedFormFactor = ((AppianScriptContext) session).getLastEvaluatedFormFactor();
    Value<String> lastEvaluatedFormFactorValue = Type.STRING.valueOf(lastEvaluatedFormFactor);
    newUi = newUi.update(session, lastEvaluatedFormFactorValue, LAST_EVALUATED_FORM_FACTOR_PATH);

    // Only written when the result record's type has an asyncEventStreams key.
    boolean hasAsyncEventStreams = newUi.getType().keys().contains("asyncEventStreams");
    if (hasAsyncEventStreams) {
      String[] asyncEventStreams = ((AppianScriptContext) session).getAsyncEventStreams();
      Value<String[]> asyncEventStreamsValue = Type.LIST_OF_STRING.valueOf(asyncEventStreams);
      newUi = newUi.update(session, asyncEventStreamsValue, ASYNC_EVENT_STREAMS_PATH);
    }

    // The subclass hook sees the UI after all of the fields above are set.
    return onUiResult0(newUi, detachedBindings, session);
  }

  private Value getI18nInfoValue(SailPreviousUiConfig previousUi, AppianScriptContext context) {
    SailI18NInfo sailI18nInfo = previousUi != null
      ? previousUi.getSailI18nInfo()
      : null;
    // Previous i18n info is reused as is. A new one is built only when there is no previous UI or
    // it carries none.
    SailI18NInfo existingOrNewInfo = sailI18nInfo != null
      ? sailI18nInfo
      : createI18nInfo(
        context.getServiceContext(),
        new DecimalFormatSymbols(context.getServiceContext().getLocale()),
        this.sailEnvironment
      );
    return existingOrNewInfo.toValue();
  }

  @VisibleForTesting
  SailI18NInfo createI18nInfo(ServiceContext serviceContext, DecimalFormatSymbols decimalFormatSymbols,
      SailEnvironment sailEnvironment) {
    Locale locale = serviceContext.getLocale();
    boolean isRtl = serviceContext.isRtl();
    String calendarId = serviceContext.getCalendarID();
    String timeZoneId = sailEnvironment.getValidTimeZoneId(serviceContext.getTimeZone());
    // One-character separators from the locale. For example, Locale.GERMANY gives "," as decimal
    // and "." as grouping separator.
    String decimalSeparator = String.valueOf(decimalFormatSymbols.getDecimalSeparator());
    String groupingSeparator = String.valueOf(decimalFormatSymbols.getGroupingSeparator());

    return PortableSailI18nInfo.builder().setLocale(locale.toLanguageTag())
                                         .setTimezoneId(timeZoneId)
                                         .setCalendarId(calendarId)
                                         .setDecimalSeparator(decimalSeparator)
                                         .setGroupingSeparator(groupingSeparator)
                                         .setIsRtl(isRtl)
                                         .build();
  }

  /**
   * Override for custom onUiResult behavior
   *
   * @param newUi
   * @param detachedBindings
   * @param session
   * @return newUi or adjusted version of newUi
   */
  protected Value<com.torneno.core.data.Record> onUiResult0(Value<com.torneno.core.data.Record> newUi, AppianBindings detachedBindings,
      Session session) {
    return newUi;
  }

  final Value<Record> onUiResult(
      UiConfigLike previousUi,
      Value<Record> newUi,
      Value<String> encryptedContext,
      AppianBindings detachedBindings,
      com.torneno.services.Session session)
  {
    // The encrypted context is written at the "context" path of the result record.
    newUi = newUi.update(session, encryptedContext, CONTEXT_PATH);

    // keep the previous UI's uuid if there is one
    String uuid = previousUi != null ? previousUi.getUuid() : null;
    Value<String> uuidValue = STRING.valueOf(
        Strings.isNullOrEmpty(uuid)
          ? UUID.randomUUID().toString()
          : uuid
    );
    newUi = newUi.update(session, uuidValue, UUID_PATH);

    return this.onUiResult0(newUi, detachedBindings, session);
  }

  protected Value<Record> onUiResult0(
      Value<Record> newUi,
      AppianBindings detachedBindings,
      com.torneno.services.Session session)
  {
    return newUi;
  }

  /**
   * @return the performance log name of this UiSource
   */
  protected String getPerformanceLogName() {
    return "UiSource";
  }


  /**
   * Provide logging and Exception type Translation of an Expression Exception
   *
   * @param exception
   *          a wrapped exception
   */
  protected abstract void logExpressionError(com.torneno.core.expr.exceptions.ExpressionRuntimeException exception);

  protected void handleExpressionError(ExpressionRuntimeException ere) {}

  /**
   * Evaluate client state to determine whether or not we should attempt to use stateful_sail as configured.
   *
   * @return true iff all client conditions are satisfied to use stateful_sail and stateful UIs are enabled
   */
  protected boolean shouldUseStatefulSail() {
    // All three must hold. sailClientState is dereferenced only when isHonorStatefulRequest is
    // true, and must then be non-null.
    return isHonorStatefulRequest() && sailClientState.isUsingStatefulSail() && sailEnvironment.isStatefulUiEnabled();
  }

  /**
   * Retrieves uiSource specific {@link UiStateSerializer}
   */
  protected abstract UiStateSerializer getUiStateSerializer();

  /**
   * @return the eval path segment encoder if different from the default.
   */
  protected Optional<EvalPathSegmentEncoder> getEvalPathSegmentEncoder() {
    return Optional.empty();
  }

  /**
   * @return An implementation of ExternalSideEffectListener if saves are being captured by SAIL processing
   */
  protected Optional<ExternalSideEffectListener> getExternalSideEffectListener() {
    return Optional.empty();
  }

  /**
   * Should this Ui source serialize initial state when navigating to the next sail ui?
   */
  boolean shouldSetStateOnDismissal() {
    return false;
  }

  /**
   * Sets the row for tracking page performance.
   *
   * @param pagePerformanceLogRowHolder
   */
  protected final void setPagePerformanceLogRowHolder(PagePerformanceLogRowHolder pagePerformanceLogRowHolder) {
    this.pagePerformanceLogRowHolder = pagePerformanceLogRowHolder;
  }

  final PagePerformanceLogRowHolder getPagePerformanceLogRowHolder() {
    return pagePerformanceLogRowHolder;
  }

  @VisibleForTesting
  public void setSaveEncryptionSaltForTests(String saveEncryptionSalt) {
    this.saveEncryptionSalt = saveEncryptionSalt;
  }

  public String getSaveEncryptionSalt() {
    return this.saveEncryptionSalt;
  }

  protected ExpressionEnvironment getExpressionEnvironment() {
    return new DefaultExpressionEnvironment();
  }

  protected SailEnvironment getSailEnvironment() {
    return sailEnvironment;
  }

  boolean isNestedUiSource() {
    return false;
  }

  private static com.torneno.core.data.Record convertSailLink(SailLink link) {
    Type<Object> linkType = Type.getType(LinkConstants.QNAME);
    FluentRecord fluentRecord = FluentRecord.create(linkType);

    // The attributes record uses the type of the link type's first instance property. Foreign
    // attribute names are stringified with toString and their values stored as strings.
    FluentRecord attributes = FluentRecord.create(linkType.getInstanceProperties()[0].getType());
    attributes.put("href", Type.STRING.valueOf(link.getHref()));
    attributes.put("rel", Type.STRING.valueOf(link.getRel()));
    attributes.put("title", Type.STRING.valueOf(link.getTitle()));

    DictionaryBuilder dictionaryBuilder = DictionaryBuilder.builder();
    link.getForeignAttributes().forEach((k, v) -> dictionaryBuilder.put(k.toString(), Type.STRING.valueOf(v)));
    attributes.put("@anyAttribute", dictionaryBuilder.build());

    fluentRecord.put("@attributes", attributes.toRecord());
    return fluentRecord.toRecord();
  }

  /**
   * Some properties of a pre-existing UiSource can change between calls, so certain AppianBindings need to be kept
   * "fresh" and updated as this occurs.
   *
   * @param bindings The bindings for which updates may apply.
   */
  public void updateLiveBindings(AppianBindings bindings) {
    SailClientState clientState = this.getSailClientState();
    if (clientState != null) {
      // The form factor is overwritten on every call when the client supplies one. The start time
      // below is set only when absent.
      PageFormFactor formFactor = clientState.getInitialFormFactor();
      if (formFactor != null) {
        bindings.set(UiSourceBindings.ENV_CLIENT_FORM_FACTOR, formFactor.asValue());
      }
    }

    // set the evaluation start time if it is not present yet
    double now = Cast.toKTimestamp(System.currentTimeMillis());
    UiSource.putIfAbsent(bindings, UiSourceBindings.EVAL_START_TIME, Type.TIMESTAMP.valueOf(now));
  }

  protected boolean getBooleanSdxBinding(String path, boolean defaultVal) {
    return defaultVal;
  }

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

}
