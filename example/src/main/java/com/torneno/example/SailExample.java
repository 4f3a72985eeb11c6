package com.torneno.example;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SaveRequestConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.client.SimpleClientState;
import com.torneno.environments.client.record.OfflineRecordDataRepository;
import com.torneno.environments.client.sail.BasicUiSource;
import com.torneno.environments.client.sail.DefaultSailEnvironment;
import com.torneno.environments.client.sail.OfflineConfigurationLoader;
import com.torneno.environments.core.ThunkTypeProvider;
import com.torneno.sail.DismissalEvent;
import com.torneno.sail.ValueUiService;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.portable.PortablePreviousUiConfig;
import com.torneno.sail.portable.PortableSailI18nInfo;
import com.torneno.sail.portable.PortableUiStateSerializer;
import com.torneno.sail.testing.SdxSpringConfig;
import com.torneno.suite.cfg.Features;
import com.torneno.tracing.SafeTracer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Evaluates a designer's UI expression and sends it a user's updates, as a client does.
 *
 * <p>Arguments: the expression, then initial values of top-level variables ({@code ac!name=Bob}),
 * then updates to the components by label: {@code Name=Ann} saves Ann into the component labelled
 * Name, and a bare label such as {@code Submit} presses that button. {@code --bundle FILE} in place
 * of the expression evaluates the designer UI of an offline bundle file. With {@code --sdx} and an
 * expression, it starts the UI test tooling of {@link SdxSpringConfig} and prints the expression's
 * value.
 */
public final class SailExample {
  private final ValueUiService uiService;
  private final BasicUiSource uiSource;
  private Value<Record> ui;

  public SailExample(String expression, AppianBindings initialValues) {
    this(Expression.fromDisplayForm(expression), initialValues, null);
  }

  /**
   * The designer UI of an offline bundle (the JSON a server sends a client for offline use), in the
   * bundle's locale, time zone and calendar, with the bundle's types and rules.
   */
  public static SailExample fromBundle(String bundleJson, AppianBindings initialValues) {
    OfflineConfigurationLoader bundle = new OfflineConfigurationLoader(bundleJson);
    ThunkTypeProvider designerTypes = new ThunkTypeProvider();
    Type.setTypeProvider(designerTypes);
    bundle.initializeUiDependencies(EvaluationEnvironment.getRuleRepository(), designerTypes,
        new OfflineRecordDataRepository());
    return new SailExample(bundle.getDesignerUiExpression(), initialValues, bundle);
  }

  private SailExample(Expression expression, AppianBindings initialValues, OfflineConfigurationLoader bundle) {
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    Locale locale = bundle == null ? Locale.US : bundle.getBootstrapLocale();
    DefaultSailEnvironment environment = bundle == null ? new DefaultSailEnvironment(locale)
        : new DefaultSailEnvironment(locale, bundle.getCalendarId(), bundle.getPrimaryTimeZone());
    SimpleClientState clientState = new SimpleClientState(new Features(), locale, "example", false);
    uiSource = new BasicUiSource(expression, clientState, environment, initialValues,
        new PortableUiStateSerializer());
    uiService = new ValueUiService(environment, new SafeTracer());
  }

  /** The first evaluation of the UI. */
  public Value<Record> start() {
    ui = uiService.reevaluateUi(uiSource, SailPreviousUiConfig.empty());
    return ui;
  }

  /** Saves the value into what the component of that label saves into, with the previous UI's context and uuid. */
  public Value<Record> update(String label, Value<?> value) {
    Value<?> component = find(ui.getValue().getValue("ui"), label);
    if (component == null) {
      throw new IllegalArgumentException("No component labelled " + label);
    }
    Type<Record> saveRequestType = Type.getType(SaveRequestConstants.QNAME);
    Map<String, Value<?>> fields = new LinkedHashMap<>();
    fields.put("saveInto", component.select("saveInto"));
    fields.put("value", Type.VARIANT.valueOf(new Variant(value)));
    Value<Record[]> updates = saveRequestType.<Record[]>listOf().valueOf(new Record[] {new Record(saveRequestType, fields)});
    Record previous = ui.getValue();
    ui = uiService.reevaluateUi(uiSource, new PortablePreviousUiConfig(previous.getValue("context"),
        (String) previous.get("uuid"), new PortableSailI18nInfo((Record) previous.get("i18nInfo")), updates));
    return ui;
  }

  /** The component of that label in a UI tree, or null. */
  static Value<?> find(Value<?> tree, String label) {
    if (tree == null || tree.isNull()) {
      return null;
    }
    Object v = tree.getRuntimeValue().getValue();
    // a component given an action is a record
    Map<?, ?> component = v instanceof Record ? ((Record) v).getFields() : v instanceof Map ? (Map<?, ?>) v : null;
    if (component != null) {
      if (Value.of(label).equals(component.get("label"))) {
        return tree;
      }
      for (Object child : component.values()) {
        Value<?> found = find((Value<?>) child, label);
        if (found != null) {
          return found;
        }
      }
    } else if (v instanceof Variant[]) {
      for (Variant item : (Variant[]) v) {
        Value<?> found = find(item.getRuntimeValue(), label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static void main(String[] args) throws ScriptException, IOException {
    if ("--sdx".equals(args[0])) {
      try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(SdxSpringConfig.class)) {
        System.out.println(ParseFactory.create(args[1]).eval(AppianScriptContextBuilder.init().build()));
      }
      return;
    }
    AppianBindings initialValues = new AppianBindings();
    boolean bundle = "--bundle".equals(args[0]);
    int i = bundle ? 2 : 1;
    for (; i < args.length && args[i].contains("!") && args[i].indexOf('!') < args[i].indexOf('='); i++) {
      String[] pair = args[i].split("=", 2);
      initialValues.set(Id.parse(pair[0]), Type.STRING.valueOf(pair[1]));
    }
    SailExample example = bundle ? fromBundle(Files.readString(Path.of(args[1])), initialValues)
        : new SailExample(args[0], initialValues);
    System.out.println(example.start());
    for (; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      try {
        System.out.println(example.update(pair[0], pair.length > 1 ? Type.STRING.valueOf(pair[1]) : Value.TRUE));
      } catch (DismissalEvent dismissal) {
        System.out.println("Dismissed: " + dismissal.getAction());
        return;
      }
    }
  }
}
