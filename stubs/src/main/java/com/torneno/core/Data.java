// Stand-in for the platform's class: operations on data values.
package com.torneno.core;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public final class Data {
  private Data() {
  }

  /** A copy of the value with the field at the path set. */
  public static <T> Value<T> update(Value<T> value, Value<?>[] path, Value<?> newValue, Session session) {
    return value.update(session, newValue, path);
  }
}
