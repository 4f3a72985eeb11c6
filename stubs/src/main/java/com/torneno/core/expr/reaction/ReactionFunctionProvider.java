// Stand-in for the platform's class: the reactions by key, and their activation with the evaluation's listeners told.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactionFunctionProvider {
  private final Map<String, ReactionFunction> reactions = new ConcurrentHashMap<>();

  /** Registers the reaction under its key, in place of any reaction of the same key. */
  public void register(ReactionFunction reaction) {
    reactions.put(reaction.getKey(), reaction);
  }

  /** The reaction of that key, or null. */
  public ReactionFunction getReaction(String key) {
    return reactions.get(key);
  }

  /**
   * Activates the reaction of that key with the arguments. The eval path's listener and the
   * context's external side effect listeners are told before (any of them may refuse by throwing)
   * and at the start; then each listener hears the side effect, with its key, arguments and
   * result, as a success, or as a failure when the reaction throws.
   */
  public Value activate(EvalPath evalPath, AppianScriptContext context, String key, Value[] args) throws ScriptException {
    ReactionFunction reaction = reactions.get(key);
    if (reaction == null) {
      throw new ScriptException("Unknown reaction: " + key);
    }
    ReactionKeyWithOptions keyWithOptions = new ReactionKeyWithOptions(key, reaction.requiresSingleActivation());
    if (evalPath.getBeforeExternalSideEffectActivationListener() != null) {
      evalPath.getBeforeExternalSideEffectActivationListener().beforeExternalSideEffectActivation(keyWithOptions);
    }
    List<ExternalSideEffectListener> listeners = new ArrayList<>(context.getAppianTopParent().getExternalSideEffectListeners());
    for (ExternalSideEffectListener listener : listeners) {
      listener.beforeExternalSideEffectActivation(keyWithOptions);
    }
    listeners.forEach(ExternalSideEffectListener::onExternalSideEffectStart);
    Value result;
    try {
      result = reaction.activate(args);
    } catch (RuntimeException e) {
      listeners.forEach(listener -> listener.onExternalSideEffectFailure(new ExternalSideEffect(key, args, null)));
      throw e;
    }
    listeners.forEach(listener -> listener.onExternalSideEffectSuccess(new ExternalSideEffect(key, args, result)));
    return result;
  }
}
