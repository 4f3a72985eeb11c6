/*
 * Declares how UI state bindings and a dependency-graph signal are read from, and written against,
 * a serialized state string for a given UI source.
 */
package com.torneno.sail;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.signal.Signal;

public interface UiStateSerializer {
    AppianBindings getState(UiSource uiSource, String serializedState);
    String setState(UiSource uiSource, String serializedState, AppianBindings uiState);
    Signal getDependencyGraph(UiSource uiSource, String serializedState);
    void setDependencyGraph(UiSource uiSource, String serializedState, Signal dependencyGraph);
}
