package com.torneno.sail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SingleReactionActivationEnforcerTest {
  @Test
  void theFirstReactionRequiringSingleActivationRunsAndTheSecondIsRefused() throws ScriptException {
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.configure();
    }
    List<Object> activated = new ArrayList<>();
    EvaluationEnvironment.getReactionFunctionProvider().register(new ReactionFunction() {
      @Override
      public String getKey() {
        return "once";
      }

      @Override
      public Value activate(Value[] args) {
        activated.add(args[0].getValue());
        return Value.TRUE;
      }

      @Override
      public boolean requiresSingleActivation() {
        return true;
      }
    });
    // The eval path of a save evaluation, as the UI generator gives it one enforcer.
    EvalPath save = EvalPath.init().beforeExternalSideEffectActivationListener(new SingleReactionActivationEnforcer());
    Parse twice = ParseFactory.create("{x!once(\"a\"), x!once(\"b\")}");

    assertThrows(AppianScriptException.class, () -> twice.eval(save, AppianScriptContextBuilder.init().build(), false, false));
    assertEquals(List.of("a"), activated);
  }
}
