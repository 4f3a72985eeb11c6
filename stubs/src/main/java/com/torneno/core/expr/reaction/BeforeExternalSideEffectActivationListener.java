// Stand-in for the platform's class: told before a reaction is activated, so that it may refuse the activation by throwing.
package com.torneno.core.expr.reaction;

public interface BeforeExternalSideEffectActivationListener {
  void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions);
}
