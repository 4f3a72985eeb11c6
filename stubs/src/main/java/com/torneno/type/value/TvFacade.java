// Stand-in for the platform's class: a facade over a typed value.
package com.torneno.type.value;

import com.torneno.core.API;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TvFacade implements Facade<TypedValue> {
  private final Value<?> value;

  private TvFacade(Value<?> value) {
    this.value = value;
  }

  public static Facade<TypedValue> create(TypedValue typedValue, TypeService typeService) {
    return new TvFacade(API.typedValueToValue(typedValue));
  }

  @Override
  public Facade<TypedValue> valAt(String key) {
    Value<?> field = value == null ? null : value.select(key);
    return new TvFacade(field);
  }

  /** A field that holds a typed value gives it as a typed value; any other its storage. */
  @Override
  public Object value() {
    if (value == null) {
      return null;
    }
    Value<?> v = value.getRuntimeValue();
    return v.getValue() instanceof TypedValue ? v.getValue() : v == value ? value.getValue() : API.valueToTypedValue(v);
  }

  @Override
  public int count() {
    Object v = value == null ? null : value.getValue();
    return v instanceof Object[] ? ((Object[]) v).length : 0;
  }

  @Override
  public Iterator<Facade<TypedValue>> iterator() {
    List<Facade<TypedValue>> items = new ArrayList<>();
    Object v = value == null ? null : value.getValue();
    if (v instanceof Object[]) {
      for (Object item : (Object[]) v) {
        items.add(new TvFacade(item instanceof Variant ? ((Variant) item).getRuntimeValue() : Value.of(item)));
      }
    }
    return items.iterator();
  }
}
