/*
 * Checks that one save can activate at most one reaction that requires single activation. The
 * button saves two such reactions, x!once then x!twice, into ac!r. The update must throw, and the
 * shared list must show that only the first reaction ran. Both reactions record their first
 * argument, so the order and contents of the list show which activations happened.
 */
package com.torneno.sail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.example.SailExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SingleReactionActivationEnforcerTest {
  /** A reaction of that key that requires single activation and records its argument. */
  private static ReactionFunction once(String key, List<Object> activated) {
    return new ReactionFunction() {
      @Override
      public String getKey() {
        return key;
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
    };
  }

  @Test
  void aSecondReactionRequiringSingleActivationInOneSaveIsRefused() {
    AppianBindings values = new AppianBindings();
    // Binds ac!r to an empty string so that a!save has a variable to save into.
    values.set(Id.parse("ac!r"), Type.STRING.valueOf(""));
    SailExample form = new SailExample(
        "a!buttonWidget(label: \"Send\", saveInto: a!save(ac!r, {x!once(\"a\"), x!twice(\"b\")}))", values);
    List<Object> activated = new ArrayList<>();
    // Registers on the environment's shared provider, so the keys stay registered after this test.
    EvaluationEnvironment.getReactionFunctionProvider().register(once("once", activated));
    EvaluationEnvironment.getReactionFunctionProvider().register(once("twice", activated));
    // Renders first, so the form has a "Send" button to update.
    form.start();

    // Only "a" is recorded: the second reaction is refused before its activate runs.
    assertThrows(AppianScriptException.class, () -> form.update("Send", Value.TRUE));
    assertEquals(List.of("a"), activated);
  }
}
