/*
 * Context container that marks evaluation as dynamic offline in memory; it carries no context
 * value, and asking for one throws.
 */
package com.torneno.environments.client.expr;

import com.torneno.sail.ContextContainer;
import com.torneno.sail.ContextType;

public class OfflineContextContainer extends ContextContainer {

  public static OfflineContextContainer of() { return new OfflineContextContainer(ContextType.DYNAMIC_OFFLINE_IN_MEMORY, null); }

  protected OfflineContextContainer(ContextType contextType, String contextValue) {
    super(contextType, contextValue);
  }

  @Override
  public String getContextValue() {
    // Throws for every instance, so code must branch on the context type before reading a value.
    throw new RuntimeException("Cannot retrieve context value from an OfflineContextContainer.");
  }
}
