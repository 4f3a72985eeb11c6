// Stand-in for the platform's class: finds the record fields an expression uses and binds them.
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Parse;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

/**
 * The stand-in engine has no record data and no discovery, so there is nothing to bind.
 */
public final class DiscoverAllRecordBindings {
  private DiscoverAllRecordBindings() {
  }

  public static void discoverAndStoreAllPresentRecordBindings(Parse parse, AppianBindings bindings,
      boolean alwaysRediscover, ExpressionEnvironment expressionEnvironment) {
  }
}
