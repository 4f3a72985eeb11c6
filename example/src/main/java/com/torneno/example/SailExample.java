package com.torneno.example;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SaveRequestConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.client.SimpleClientState;
import com.torneno.environments.client.sail.BasicUiSource;
import com.torneno.environments.client.sail.DefaultSailEnvironment;
import com.torneno.sail.DismissalEvent;
import com.torneno.sail.ValueUiService;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.portable.PortablePreviousUiConfig;
import com.torneno.sail.portable.PortableSailI18nInfo;
import com.torneno.suite.cfg.Features;
import com.torneno.tracing.SafeTracer;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Evaluates a designer's UI expression and sends it a user's updates, as a client does.
 *
 * <p>Arguments: the expression, then initial values of top-level variables ({@code ac!name=Bob}),
 * then updates to the components by label: {@code Name=Ann} saves Ann into the component labelled
 * Name, and a bare label such as {@code Submit} presses that button.
 */
public final class SailExample {
  private final ValueUiService uiService;
  private final BasicUiSource uiSource;
  private Value<Record> ui;

  public SailExample(String expression, AppianBindings initialValues) {
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    DefaultSailEnvironment environment = new DefaultSailEnvironment(Locale.US);
    SimpleClientState clientState = new SimpleClientState(new Features(), Locale.US, "example", false);
    uiSource = new BasicUiSource(Expression.fromDisplayForm(expression), clientState, environment, initialValues,
        new com.torneno.sail.portable.PortableUiStateSerializer());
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
    if (v instanceof Map) {
      if (Value.of(label).equals(((Map<?, ?>) v).get("label"))) {
        return tree;
      }
      for (Object child : ((Map<?, ?>) v).values()) {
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

  public static void main(String[] args) {
    AppianBindings initialValues = new AppianBindings();
    int i = 1;
    for (; i < args.length && args[i].contains("!") && args[i].indexOf('!') < args[i].indexOf('='); i++) {
      String[] pair = args[i].split("=", 2);
      initialValues.set(Id.parse(pair[0]), Type.STRING.valueOf(pair[1]));
    }
    SailExample example = new SailExample(args[0], initialValues);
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
