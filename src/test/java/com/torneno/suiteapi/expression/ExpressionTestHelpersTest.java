/*
 * Tests helpers of BaseExpressionTestSaveExecutor and TestExpressionContext through a minimal
 * concrete executor. The context wraps an expression with its local definitions. The executor
 * evaluates a UI against its own bindings, reads the UI's saveInto list, and turns a value and
 * that list into a save request.
 */
package com.torneno.suiteapi.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.suite.cfg.Features;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionTestHelpersTest {
  /** The caller's part: the executor is abstract and only its helpers are under test. */
  private static final class Executor extends BaseExpressionTestSaveExecutor {
    Executor(TestExpressionContext testContext) {
      // The script context gets a save encryption salt; the second argument is null and the
      // features are empty.
      super(AppianScriptContextBuilder.init().saveEncryptionSalt("salt").build(), null, testContext, new Features());
    }
  }

  @Test
  void theContextWrapsTheExpressionWithItsLocalDefinitionsTheLastOfANameWinning() throws Exception {
    // Three definitions, the last of which names local!A.
    TestExpressionContext context = new TestExpressionContext(List.of("local!a: 1", "local!b: 2", "local!A: 3"));

    // local!A: 3 replaces local!a: 1, and the remaining definitions come out last first around the
    // expression.
    assertEquals("withsinglethreaded_appian_internal(local!A: 3, local!b: 2, local!a)", context.addContext("local!a"));
    // With no definitions the expression is returned unchanged.
    assertEquals("local!a", new TestExpressionContext().addContext("local!a"));
    Executor executor = new Executor(context);
    // local!a reads 3, the value of the definition that won, and local!b reads 2.
    assertEquals(List.of(3, 2), List.of((Object[]) executor.evaluateActualUI(executor.addContext("{local!a, local!b}"), false).getValue()));
  }

  @Test
  void theHelpersEvaluateAUiItsSaveObjectAndTheSaveRequestItMakes() throws Exception {
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    Executor executor = new Executor(new TestExpressionContext());
    // ac!name is bound straight in the executor's UI context, which the next evaluation uses.
    executor.uiContext.getBindings().set(Id.parse("ac!name"), Type.STRING.valueOf("Bob"));

    Value ui = executor.evaluateActualUI("a!textField(label: \"Name\", value: ac!name, saveInto: ac!name)", false);
    // Evaluating test!ui.saveInto against the UI gives the field's saveInto targets.
    String[] saveObject = executor.evaluateSaveObject("test!ui.saveInto", ui, false);
    SaveRequest saveRequest = executor.generateSaveRequest(Type.STRING.valueOf("Ann"), saveObject);

    assertEquals("Bob", ui.select("value").getValue());
    assertArrayEquals((Object[]) ui.select("saveInto").getValue(), saveObject);
    // The trap id points at the saveInto of the evaluated component, and the assigned value is the
    // given Ann.
    assertEquals("/saveInto", saveRequest.getTrapId());
    assertEquals("Ann", saveRequest.getAssignValue().getValue());
  }
}
