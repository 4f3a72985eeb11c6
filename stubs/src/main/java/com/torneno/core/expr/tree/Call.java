// Stand-in for the platform's class: a call domain!name(positional, key: value).
package com.torneno.core.expr.tree;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.reaction.ReactionFunctionProvider;
import com.torneno.core.expr.reaction.SaveRequestActivator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class Call extends Tree {
  /** The key under which a component's dictionary holds the name of the function that made it. */
  public static final String COMPONENT_TAG = "#t";
  /** The parameter of a component that names where its value is saved. */
  public static final String SAVE_INTO = "saveInto";
  /** The parameter of a component that names the action its save triggers. */
  private static final String ACTION = "action";

  private final Id function;
  private final String[] keywords;
  private final List<Tree> args;

  public Call(Id function, String[] keywords, List<Tree> args) {
    this.function = function.isDefaultDomain() ? new Id(Domain.FN, function.getName()) : function;
    this.keywords = keywords;
    this.args = args;
  }

  public Id getFunction() {
    return function;
  }

  public String[] getKeywords() {
    return keywords;
  }

  @Override
  public List<Tree> children() {
    return args;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    String name = function.getName().toLowerCase();
    if (function.isDomain(Domain.A) && "eval".equals(name)) {
      return evalDeferred(args.get(0).eval(evalPath, context), evalPath, context);
    }
    if ((function.isDomain(Domain.FN) && ("with".equals(name) || "withsinglethreaded_appian_internal".equals(name)))
        || (function.isDomain(Domain.A) && "localvariables".equals(name))) {
      return evalWithLocals(evalPath, context);
    }
    Evaluable evaluable = context.getExpressionEnvironment().getFunctionRepository()
        .getFunction(function.toString(), FunctionRepository.SearchMode.ANY);
    ReactionFunctionProvider reactions = EvaluationEnvironment.getReactionFunctionProvider();
    boolean isReaction = evaluable == null && reactions != null && reactions.getReaction(function.getName()) != null;
    if (evaluable == null && !isReaction && function.isDomain(Domain.A)) {
      return component(evalPath, context);
    }
    if (evaluable == null && !isReaction) {
      throw new ScriptException("Unknown function: " + function);
    }
    Value<?>[] values = new Value<?>[args.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = args.get(i).eval(evalPath.append(String.valueOf(i + 1)), context);
    }
    return isReaction ? reactions.activate(evalPath, context, function.getName(), values)
        : evaluable.eval(evalPath, keywords, values, context);
  }

  /** A parse tree value is evaluated here; any other value is the result. */
  private static Value<?> evalDeferred(Value<?> value, EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return value.getValue() instanceof Tree ? ((Tree) value.getValue()).eval(evalPath, context) : value;
  }

  /**
   * {@code fn!with(local!a: 1, ..., body)} (and its single-threaded form, which the test helpers
   * write): binds the locals in order, then evaluates the last argument.
   */
  private Value<?> evalWithLocals(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    AppianScriptContext local = context.createLocalScope();
    for (int i = 0; i < args.size() - 1; i++) {
      Id id = Id.parse(keywords[i]);
      local.setLocal(id.isDefaultDomain() ? new Id(Domain.LOCAL, id.getName()) : id, args.get(i).eval(evalPath, local));
    }
    return args.get(args.size() - 1).eval(evalPath, local);
  }

  /**
   * An unknown {@code a!} function is a component: a dictionary of its arguments, tagged with its
   * name. Its saveInto is not evaluated: the component holds the eval path of its saveInto,
   * encrypted for the client. A component given an {@code action} is a record whose arguments also
   * stand as its foreign attributes (its action and validation groups), registered with the
   * validation life cycle (inactive when {@code disabled}). In save mode, the component whose
   * saveInto has the save's trap id applies the save.
   */
  private Value<?> component(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Map<String, Value> fields = new LinkedHashMap<>();
    fields.put(COMPONENT_TAG, Type.STRING.valueOf(function.getName()));
    Tree saveInto = null;
    String salt = SaveRequest.saltOf(context);
    for (int i = 0; i < args.size(); i++) {
      String key = keywords[i] == null ? String.valueOf(i + 1) : keywords[i];
      EvalPath argPath = evalPath.append(key);
      if (SAVE_INTO.equalsIgnoreCase(key)) {
        saveInto = args.get(i);
        fields.put(key, Type.LIST_OF_SAVE.valueOf(new String[] {SaveEncryption.prepareSaveForClient(argPath.toString(), salt)}));
      } else {
        fields.put(key, args.get(i).eval(argPath, context));
      }
    }
    Value<?> component = Type.MAP.valueOf(ImmutableDictionary.of(fields));
    if (fields.containsKey(ACTION) && context.getValidationLifeCycle() != null) {
      Type<Record> type = Type.registerRecordType(new QName(Type.SYSTEM_NAMESPACE, function.getName()));
      Map<String, Value<?>> record = new LinkedHashMap<>();
      fields.forEach(record::put);
      record.putIfAbsent(SAVE_INTO, Type.LIST_OF_SAVE.nullValue());
      record.put("@attributes", Type.MAP.valueOf(ImmutableDictionary.of("@anyAttribute", new Dictionary(fields))));
      boolean inactive = fields.containsKey("disabled") && fields.get("disabled").booleanValue();
      component = context.getValidationLifeCycle().onSaveCreation(type.valueOf(new Record(type, record)), inactive, context);
    }
    SaveRequest save = evalPath.getSaveRequest() != null ? evalPath.getSaveRequest() : context.getSaveRequest();
    Value<?> saved = component.select(SAVE_INTO);
    if (save != null && !Value.isNull(saved)) {
      String path = SaveEncryption.prepareSaveForServer(((String[]) saved.getValue())[0], salt);
      if (save.getTrapId().equals(path)) {
        // a synthetic saveInto (of an action) decrypts to the id it saves into
        SaveRequestActivator.ACTIVATOR.activate(saveInto != null ? saveInto : new Variable(Id.parse(path)), evalPath,
            context, save, evalPath.getSaveRequest() != null ? evalPath.getLocalSideEffectListener() : context.getSaveRequestListener());
      }
    }
    return component;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder(function.toString()).append('(');
    for (int i = 0; i < args.size(); i++) {
      s.append(i == 0 ? "" : ", ").append(keywords[i] == null ? "" : keywords[i] + ": ").append(args.get(i));
    }
    return s.append(')').toString();
  }
}
