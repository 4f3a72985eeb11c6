// Stand-in for the platform's class: the top-level bindings of an evaluation.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;

public class AppianBindingsTop extends AppianBindings {
  public AppianBindingsTop() {
  }

  public AppianBindingsTop(Domain defaultDomain) {
    super(defaultDomain);
  }
}
