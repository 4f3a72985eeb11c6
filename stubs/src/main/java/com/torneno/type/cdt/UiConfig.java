// Stand-in for the platform's class: a UI configuration record: the UI and the context to send back.
package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

public class UiConfig {
  private final Value<?> value;

  public UiConfig(TypedValue typedValue, TypeService typeService) {
    this.value = API.typedValueToValue(typedValue).getRuntimeValue();
  }

  public UiConfig(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    this(typedValue, (TypeService) null);
  }

  private Record record() {
    return (Record) value.getValue();
  }

  /** The UI: the storage of the ui field. */
  public Object getUi() {
    return record().get("ui");
  }

  /** The context as a typed value, or null. */
  public TypedValue getContext() {
    Value<?> context = record().getValue("context");
    return context == null || context.isNull() ? null : API.valueToTypedValue(context);
  }

  public Datatype datatype() {
    return new Datatype(value.getType());
  }

  public Object value() {
    return value.getValue();
  }
}
