// Stand-in for the platform's class: selects parts of values.
package com.torneno.core.op;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public final class Select {
  private Select() {
  }

  /** The foreign attributes of a component: its {@code @attributes} field's {@code @anyAttribute}, or none. */
  public static Dictionary selectAnyAttributeDictionary(Value<?> component) {
    Value<?> attributes = component.select("@attributes");
    Value<?> any = attributes == null ? null : attributes.select("@anyAttribute");
    return any != null && any.getRuntimeValue().getValue() instanceof Dictionary
        ? (Dictionary) any.getRuntimeValue().getValue() : Dictionary.empty().getValue();
  }
}
