// Stand-in for the platform's class: told of each reaction an evaluation activates, before, at start and after.
package com.torneno.core.expr.reaction;

public interface ExternalSideEffectListener extends BeforeExternalSideEffectActivationListener {
  @Override
  default void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions) {
  }

  default void onExternalSideEffectStart() {
  }

  void onExternalSideEffectSuccess(ExternalSideEffect externalSideEffect);

  default void onExternalSideEffectFailure(ExternalSideEffect externalSideEffect) {
  }
}
