// Stand-in for the platform's class: the function that evaluates a UI with updates in an expression test.
package com.torneno.expr.server.fn.test;

import com.torneno.common.clientstate.ClientState;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.test.uisource.TestUiSource;
import com.torneno.sail.contracts.SailEnvironment;

import java.util.Map;

public final class EvalWithUpdatesAppianInternal {
  private EvalWithUpdatesAppianInternal() {
  }

  /**
   * The UI source of a test: the expression with the initial bindings, by domain and name.
   */
  public static TestUiSource createTestUiSource(AppianScriptContext context, boolean isStateful,
      Map<Domain, Map<String, Value>> initialBindings, Expression expression, ClientState clientState, EvalPath evalPath,
      SailEnvironment sailEnvironment) {
    AppianBindings bindings = new AppianBindings();
    initialBindings.forEach((domain, values) -> values.forEach((name, value) -> bindings.set(new Id(domain, name), value)));
    return new TestUiSource(expression, bindings, isStateful, clientState, sailEnvironment);
  }
}
