package com.torneno.sail;

import com.torneno.core.expr.bind.AppianBindings;

/**
 * The bindings a {@link com.torneno.sail.contracts.UiStateSerializer} read back for a request, with the serialized
 * form they were read from when the caller asked to retain it (for undo and redo), otherwise null.
 */
public final class RetrievedBindingsContainer {
  private final AppianBindings appianBindings;
  private final byte[] serializedBindings;

  public RetrievedBindingsContainer(AppianBindings appianBindings, byte[] serializedBindings) {
    this.appianBindings = appianBindings;
    this.serializedBindings = serializedBindings;
  }

  public AppianBindings getAppianBindings() {
    return appianBindings;
  }

  public byte[] getSerializedBindings() {
    return serializedBindings;
  }
}
