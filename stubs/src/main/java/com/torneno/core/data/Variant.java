// Stand-in for the platform's class: a value of any type, held in a list of any types.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Objects;

public class Variant implements Serializable {
  private final Value<?> value;

  public Variant(Value<?> value) {
    this.value = value;
  }

  @SuppressWarnings("rawtypes")
  public Value getRuntimeValue() {
    return value.getRuntimeValue();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Variant && Objects.equals(((Variant) o).value, value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
