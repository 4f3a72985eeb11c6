// Stand-in for the platform's class: applies a save request at the saveInto it names.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.exceptions.SaveNotFoundEvent;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Call;
import com.torneno.core.expr.tree.ListTree;
import com.torneno.core.expr.tree.Variable;

import java.util.ArrayList;
import java.util.List;

public final class SaveRequestActivator {
  public static final SaveRequestActivator ACTIVATOR = new SaveRequestActivator();
  private static final Id SAVE = new Id(Domain.A, "save");

  private SaveRequestActivator() {
  }

  /**
   * Applies the save request that a lifted evaluation's context holds: the context's signals
   * evaluate again in save mode, and the saveInto of the save's trap id applies it; when none has
   * that path, the save ends in {@link SaveNotFoundEvent}.
   */
  public void activate(AppianScriptContext context, SaveRequest saveRequest) {
    try {
      context.getAppianTopParent().getSignalRegistry().runChangePropagation();
    } catch (ScriptException e) {
      throw UndeclaredExceptionFactory.throwPending(e);
    }
    throw new SaveNotFoundEvent();
  }

  /**
   * Applies the save to every target of the saveInto, with {@code save!value} bound to the saved
   * value: a variable gets the value the listener gives for it (its side effect's local context
   * holds the new value under the variable's id), {@code a!save(target, value)} gets its value
   * evaluated, and any other call, such as a reaction, is evaluated on the save's eval path. Then
   * the listener hears the save request and the save ends by throwing {@link SaveCompleted}.
   */
  public void activate(Tree saveInto, EvalPath evalPath, AppianScriptContext context, SaveRequest saveRequest,
      LocalSideEffectListener listener) throws ScriptException {
    AppianScriptContext scope = context.createLocalScope();
    scope.setLocal(Save.SAVE_VALUE, saveRequest.getAssignValue());
    List<LocalSideEffect> sideEffects = new ArrayList<>();
    for (Tree target : saveInto instanceof ListTree ? saveInto.children() : List.of(saveInto)) {
      boolean isSave = target instanceof Call && ((Call) target).getFunction().equals(SAVE);
      Tree variable = isSave ? target.children().get(0) : target;
      if (!(variable instanceof Variable)) {
        target.eval(evalPath, scope);
        continue;
      }
      Id id = ((Variable) variable).getId();
      Value<?> value = isSave ? target.children().get(1).eval(evalPath, scope) : saveRequest.getAssignValue();
      AppianScriptContext local = scope.createLocalScope();
      local.setAttribute(id, value);
      LocalSideEffect sideEffect = new LocalSideEffect(saveRequest.getTrapId(), id, context.lookup(id), value, local);
      context.assign(id, listener.onSave(sideEffect));
      sideEffects.add(sideEffect);
    }
    saveRequest.markHandled();
    listener.onSaveRequest(new SaveRequestEvent(context, saveRequest.getTrapId(), sideEffects));
    SaveCompleted.signal();
  }
}
