// Stand-in for the platform's class: applies a save request to its target in a context, without evaluating the expression.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.exceptions.SaveNotFoundEvent;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.util.Collections;

public final class SaveRequestActivator {
  public static final SaveRequestActivator ACTIVATOR = new SaveRequestActivator();

  private SaveRequestActivator() {
  }

  /** Applies the save with the listener that the context's save request was set with. */
  public void activate(AppianScriptContext context, SaveRequest saveRequest) {
    activate(context, saveRequest, context.getSaveRequestListener());
  }

  /**
   * Stores the value the listener gives for the save (the save's value when there is no listener)
   * into the target, marks the save handled, tells the listener of the save request and ends by
   * throwing {@link SaveCompleted}; a target that is not bound ends in {@link SaveNotFoundEvent}.
   */
  public void activate(AppianScriptContext context, SaveRequest saveRequest, LocalSideEffectListener listener) {
    activate(EvalPath.init(), context, saveRequest, listener);
  }

  /**
   * As above; a target that is not bound but names a registered reaction activates that reaction
   * with the saved value on the eval path, and the save ends the same way.
   */
  public void activate(EvalPath evalPath, AppianScriptContext context, SaveRequest saveRequest,
      LocalSideEffectListener listener) {
    Id target = saveRequest.getAssignId();
    Value<?> oldValue = context.lookup(target);
    ReactionFunctionProvider reactions = EvaluationEnvironment.getReactionFunctionProvider();
    if (oldValue == null && reactions != null && reactions.getReaction(target.getName()) != null) {
      try {
        reactions.activate(evalPath, context, target.getName(), new Value[] {saveRequest.getAssignValue()});
      } catch (ScriptException e) {
        throw UndeclaredExceptionFactory.throwPending(e);
      }
      saveRequest.markHandled();
      SaveCompleted.signal();
    }
    if (oldValue == null) {
      throw new SaveNotFoundEvent();
    }
    LocalSideEffect sideEffect = new LocalSideEffect(saveRequest.getTrapId(), target, oldValue,
        saveRequest.getAssignValue(), context);
    Value<?> newValue = listener == null ? saveRequest.getAssignValue() : listener.onSave(sideEffect, true, saveRequest);
    context.assign(target, newValue);
    saveRequest.markHandled();
    if (listener != null) {
      listener.onSaveRequest(new SaveRequestEvent(context, saveRequest.getTrapId(), Collections.singletonList(sideEffect)));
    }
    SaveCompleted.signal();
  }
}
