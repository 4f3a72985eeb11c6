/*
 * Allows at most one reaction that requires single activation per instance: the first sets a flag
 * and any later one throws. Other reactions pass freely, and the flag never resets, so each
 * evaluation needs a fresh instance.
 */
package com.torneno.sail;

import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.reaction.BeforeExternalSideEffectActivationListener;
import com.torneno.core.expr.reaction.ReactionKeyWithOptions;

public class SingleReactionActivationEnforcer implements BeforeExternalSideEffectActivationListener {
  private boolean reactionRequiringSingleActivationActivated;

  @Override
  public void beforeExternalSideEffectActivation(final ReactionKeyWithOptions reactionKeyWithOptions) {
    if (reactionKeyWithOptions.requiresSingleActivation()) {
      if (reactionRequiringSingleActivationActivated) {
        throw new AppianScriptException(
                "Attempted to run a second smart service, but only one smart service can be run per expression evaluation.");
      }
      reactionRequiringSingleActivationActivated = true;
    }
  }
}
