// Stand-in for the platform's class: a UI configuration record: the UI and the context to send back.
package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Call;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

public class UiConfig {
  private final Value<?> value;
  private Component component;

  public UiConfig(TypedValue typedValue, TypeService typeService) {
    this.value = API.typedValueToValue(typedValue).getRuntimeValue();
  }

  public UiConfig(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    this(typedValue, (TypeService) null);
  }

  private Record record() {
    return (Record) value.getValue();
  }

  /** The UI: its component when it is one (the same one on each call), else the storage of the ui field. */
  public Object getUi() {
    Object ui = record().get("ui");
    if (component == null && ui instanceof ImmutableDictionary && ((ImmutableDictionary) ui).get(Call.COMPONENT_TAG) != null) {
      component = new Component((ImmutableDictionary) ui);
    }
    return component != null ? component : ui;
  }

  /** The context as a typed value, or null. */
  public PortableTypedValue getContext() {
    Value<?> context = record().getValue("context");
    if (context == null || context.isNull()) {
      return null;
    }
    TypedValue typedValue = API.valueToTypedValue(context);
    return new PortableTypedValue(typedValue.getInstanceType(), typedValue.getValue());
  }

  public Datatype datatype() {
    return new Datatype(value.getType());
  }

  /** The record's storage in its typed value form, with the UI as its component now stands. */
  public Object value() {
    Value<?> record = component == null ? value
        : new Value<>(record().getType(), record().with("ui", Type.MAP.valueOf(component.getArguments())));
    return API.valueToTypedValue(record).getValue();
  }
}
