// Stand-in for the platform's class: a UI component: its name and its arguments.
package com.torneno.type.cdt;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.tree.Call;

public class Component {
  private ImmutableDictionary arguments;

  public Component(ImmutableDictionary arguments) {
    this.arguments = arguments;
  }

  public ImmutableDictionary getArguments() {
    return arguments;
  }

  /** Replaces the arguments, as a visitor that lays the component out again does. */
  public void setArguments(ImmutableDictionary arguments) {
    this.arguments = arguments;
  }

  @Override
  public String toString() {
    return arguments.get(Call.COMPONENT_TAG) + arguments.toString();
  }
}
