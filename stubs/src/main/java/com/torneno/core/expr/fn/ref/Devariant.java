// Stand-in for the platform's class: takes the value out of a variant.
package com.torneno.core.expr.fn.ref;

import com.torneno.core.expr.portable.Value;

public final class Devariant {
  private Devariant() {
  }

  @SuppressWarnings("rawtypes")
  public static Value devariant(Value value) {
    return value == null ? null : value.getRuntimeValue();
  }

  /** With {@code deep}, variants inside the variant are taken out too. */
  @SuppressWarnings("rawtypes")
  public static Value devariant(Value value, boolean deep) {
    Value v = devariant(value);
    while (deep && v != null && v != v.getRuntimeValue()) {
      v = v.getRuntimeValue();
    }
    return v;
  }
}
