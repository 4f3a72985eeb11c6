// Stand-in for the platform's class: the saves that one save request applied, and where it came from.
package com.torneno.core.expr;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SaveRequestEvent {
  private final AppianScriptContextTop globalContext;
  private final Object source;
  private final List<LocalSideEffect> sideEffects;

  public SaveRequestEvent(AppianScriptContext globalContext, Object source, List<LocalSideEffect> sideEffects) {
    this.globalContext = globalContext == null ? null : globalContext.getAppianTopParent();
    this.source = source;
    this.sideEffects = sideEffects;
  }

  public SaveRequestEvent(LocalSideEffect sideEffect) {
    this(sideEffect.getLocalContext(), sideEffect.getSourceId(), Collections.singletonList(sideEffect));
  }

  public AppianScriptContextTop getGlobalContext() {
    return globalContext;
  }

  public Object getSource() {
    return source;
  }

  public List<LocalSideEffect> getSideEffects() {
    return sideEffects;
  }

  @Override
  public String toString() {
    return "SaveRequestEvent[source:" + source + ", sideEffects:" + sideEffects.size() + "]";
  }

  /** A named action that a save into its id triggers. */
  public static class Action {
    private final String name;
    private final Id id;
    private final boolean triggerFlowChange;
    private final boolean triggerValidation;

    public Action(String name, Id id, boolean triggerFlowChange, boolean triggerValidation) {
      this.name = name;
      this.id = id;
      this.triggerFlowChange = triggerFlowChange;
      this.triggerValidation = triggerValidation;
    }

    public String getName() {
      return name;
    }

    public Id getId() {
      return id;
    }

    public boolean triggerFlowChange() {
      return triggerFlowChange;
    }

    public boolean triggerValidation() {
      return triggerValidation;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Action && ((Action) o).name.equals(name) && ((Action) o).id.equals(id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, id);
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
