/*
 * Runs ServerPath forms with stateful UI state and the partial-evaluation system property turned
 * on before each test and reset after, since both settings are global. The first test checks that
 * the dependency graph kept for the first evaluation is the same object after an update. The
 * second checks that a source which asks to fall back still returns the updated value.
 */
package com.torneno.sail;

import static com.torneno.sail.ServerPath.context;
import static com.torneno.sail.ServerPath.field;
import static com.torneno.sail.ServerPath.service;
import static com.torneno.sail.ServerPath.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.Signal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PartialEvaluationTest {
  /**
   * Setting this property to "ON" turns partial evaluation on.
   */
  private static final String MODE = "torneno.sail.partialEvaluationMode";
  private static final String FIELD = "a!textField(label: \"Name\", value: ac!name, saveInto: ac!name)";

  @BeforeEach
  void partialMode() {
    UiStateSerializerFactoryImpl.setStateful(true);
    System.setProperty(MODE, "ON");
  }

  @AfterEach
  void fullMode() {
    UiStateSerializerFactoryImpl.setStateful(false);
    System.clearProperty(MODE);
  }

  /**
   * The graph is looked up by source and by the context string of the returned UI.
   */
  private static Signal graph(UiSource source, Value<Record> ui) {
    return StatefulUiState.getInstance().getDependencyGraph(source, context(ui));
  }

  @Test
  void theDependencyGraphOfTheFirstEvaluationIsKeptAndReevaluatedWithTheUpdate() {
    UiSource source = new ServerPath.Form(FIELD);
    Value<Record> first = service().reevaluateUiAsValue(source, null);
    Signal graph = graph(source, first);
    assertNotNull(graph);

    Value<Record> second = service().reevaluateUiAsValue(source, update(first, "Ann"));

    assertEquals("Ann", field(second, "value"));
    // assertSame shows the graph object is reused rather than rebuilt.
    assertSame(graph, graph(source, second));
  }

  @Test
  void aReevaluationThatFallsBackIsEvaluatedAgainInFullWithTheUpdate() {
    UiSource source = new ServerPath.Form(FIELD) {
      private int asked;

      // asked when the evaluator is chosen, then by the partial evaluator: the re-evaluation's falls back
      @Override
      protected boolean shouldFallbackToFullEvaluation() {
        // The counter alone gives true only on the fourth call, when asked is 3 before the
        // increment. Calls 1 to 3 and any later call rely on super.
        return super.shouldFallbackToFullEvaluation() || asked++ == 3;
      }
    };
    Value<Record> first = service().reevaluateUiAsValue(source, null);

    Value<Record> second = service().reevaluateUiAsValue(source, update(first, "Ann"));

    assertEquals("Ann", field(second, "value"));
    // This call also advances asked, so it returns true if super does or if it is the fourth call.
    assertTrue(source.shouldFallbackToFullEvaluation());
  }
}
