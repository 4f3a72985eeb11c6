// Stand-in for the platform's class: a typed value with a name.
package com.torneno.suiteapi.type;

public class NamedTypedValue {
  private final TypedValue value;
  private final String name;

  public NamedTypedValue(TypedValue value, String name) {
    this.value = value;
    this.name = name;
  }

  public TypedValue getValue() {
    return value;
  }

  public String getName() {
    return name;
  }
}
