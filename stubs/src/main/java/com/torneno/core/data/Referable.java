// Stand-in for the platform's class: a place that holds a value, read and written in place.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface Referable {
  @SuppressWarnings("rawtypes")
  Value getValue();

  void setValue(Value<?> value);
}
