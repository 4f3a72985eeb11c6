// Stand-in for the platform's class: a typed value as the portable code hands it over.
package com.torneno.core.expr.portable;

import com.torneno.suiteapi.type.TypedValue;

public class PortableTypedValue extends TypedValue {
  public PortableTypedValue(Long instanceType, Object value) {
    super(instanceType, value);
  }
}
