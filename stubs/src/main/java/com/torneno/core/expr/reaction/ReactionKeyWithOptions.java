// Stand-in for the platform's class: the key of a reaction about to be activated, with its activation options.
package com.torneno.core.expr.reaction;

public final class ReactionKeyWithOptions {
  private final String key;
  private final boolean requiresSingleActivation;

  public ReactionKeyWithOptions(String key, boolean requiresSingleActivation) {
    this.key = key;
    this.requiresSingleActivation = requiresSingleActivation;
  }

  public String getKey() {
    return key;
  }

  public boolean requiresSingleActivation() {
    return requiresSingleActivation;
  }

  @Override
  public String toString() {
    return key;
  }
}
