/*
 * Tests three helpers on the server path: the re-evaluation profiler, the seeding of flow
 * variables, and the recorder of reaction side effects. The profiler test sets the
 * metrics-endpoints system property and reads the dictionary that ends a re-evaluation. The
 * recorder test renders a ServerPath form once, then sends back a save that runs the registered
 * notify reaction. The system property and ServerPath.LOG are JVM-wide, so both are cleared after
 * each test.
 */
package com.torneno.sail;

import static com.torneno.sail.ServerPath.LOG;
import static com.torneno.sail.ServerPath.service;
import static com.torneno.sail.ServerPath.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.sail.ReevaluationMetrics.Kind;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerHelpersTest {
  /**
   * Runs after every test, because a leftover endpoint list would turn on recording for later
   * tests in the same JVM.
   */
  @AfterEach
  void reset() {
    System.clearProperty(FeatureToggleConfiguration.SAIL_METRICS_ENDPOINTS);
    LOG.clear();
  }

  /** A re-evaluation as the engine reports it: one call with one parameter. */
  private static Dictionary profile(String uiSourceIdentifier) {
    // The calls open and close in nested order: re-evaluation, function, parameter. End takes the
    // same identifier as start and returns the recorded tree.
    ReevaluationMetrics.onReevaluationStart(uiSourceIdentifier);
    ReevaluationMetrics.start(Kind.FUNCTION, "a!textField");
    ReevaluationMetrics.startParam(0, "label");
    ReevaluationMetrics.stopParam(0, "label");
    ReevaluationMetrics.stop(Kind.FUNCTION);
    // The value form is unwrapped down to the dictionary, so the tests read keys straight from it.
    return ReevaluationMetrics.onReevaluationEnd(uiSourceIdentifier).toValue().getValue();
  }

  @Test
  void theProfilerRecordsTheCallsOfAReevaluationUnderAConfiguredEndpoint() {
    // The identifier "/forms" is recorded under the endpoint "/forms/expense", while "/tasks" is
    // not, as the last assertion shows.
    System.setProperty(FeatureToggleConfiguration.SAIL_METRICS_ENDPOINTS, "/forms/expense");

    Dictionary reevaluation = profile("/forms");
    // Key "b" holds the re-evaluation's calls and "p" a call's parameters. "t" is each node's tag
    // (REEVALUATION, F, P) and "k" its name.
    Dictionary call = ((Dictionary[]) reevaluation.getAtKey("b"))[0];
    Dictionary param = ((Dictionary[]) call.getAtKey("p"))[0];

    assertEquals(List.of("REEVALUATION", "F", "a!textField", "P", "label"),
        List.of(reevaluation.getAtKey("t"), call.getAtKey("t"), call.getAtKey("k"), param.getAtKey("t"), param.getAtKey("k")));
    // An identifier outside the configured endpoints still gets a dictionary, but with no "b"
    // entry.
    assertNull(profile("/tasks").getAtKey("b"));
  }

  @Test
  void systemRulesBindingsSeedEachFlowVariableWithAValueOfItsType() {
    // The same populate overloads fill one map with values and one with types, so the loop can
    // pair them by id.
    AppianBindings values = new AppianBindings();
    StructureBindings types = new StructureBindings();

    SystemRulesBindings.populate(values);
    SystemRulesBindings.populate(types);

    // Pins the count at 11, so adding or removing a flow variable means changing this number.
    assertEquals(11, values.keySet().size());
    for (Id id : values.keySet()) {
      assertEquals(types.get(id).getType(), values.get(id).getType(), id.toString());
    }
    // The dialog ids start as an empty array, not as null.
    assertEquals(0, ((Object[]) values.get(UiSource.FLOW_DIALOG_IDS).getValue()).length);
  }

  @Test
  void theSideEffectRecorderRecordsTheReactionsASaveActivates() {
    ExternalSideEffectRecorder recorder = new ExternalSideEffectRecorder();
    // Plugs the recorder in as the listener. The button saves into x!notify(save!value), the
    // reaction ServerPath registers.
    ServerPath.Form form = new ServerPath.Form("a!buttonWidget(label: \"Send\", saveInto: x!notify(save!value))") {
      @Override
      protected Optional<ExternalSideEffectListener> getExternalSideEffectListener() {
        return Optional.of(recorder);
      }
    };

    // The null configuration only renders. The second call sends "hi" into the button's saveInto,
    // using the first UI's context.
    Value<Record> ui = service().reevaluateUiAsValue(form, null);
    service().reevaluateUiAsValue(form, update(ui, "hi"));

    List<ExternalSideEffect> recorded = recorder.getExternalSideEffectList();
    // Exactly one side effect is recorded. Its first argument is the saved value and its result is
    // the TRUE that Notify.activate returns.
    assertEquals(1, recorded.size());
    assertEquals("notify", recorded.get(0).getKey());
    assertEquals("hi", ((Value<?>) recorded.get(0).getArgs()[0]).getValue());
    assertEquals(Value.TRUE, recorded.get(0).getResult());
  }
}
