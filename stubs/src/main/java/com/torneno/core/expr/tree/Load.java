// Stand-in for the platform's class: the storage of a!load-style local state in a context.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

public final class Load {
  private Load() {
  }

  /** Prepares the load storage of the eval path; the stand-in's contexts keep none. */
  public static void initLoadStorage(EvalPath evalPath, Value<?> key, AppianScriptContext context) {
  }
}
