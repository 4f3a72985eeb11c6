// Stand-in for the platform's class: a parsed expression that evaluates in a context, and in save mode applies a save.
package com.torneno.core.expr;

import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.SaveNotFoundEvent;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;

public class Parse {
  private final Expression expression;
  private final Tree tree;

  public Parse(Expression expression, Tree tree) {
    this.expression = expression;
    this.tree = tree;
  }

  public Tree getParseTree() {
    return tree;
  }

  public Expression getExpression() {
    return expression;
  }

  public Value eval(AppianScriptContext context) throws ScriptException {
    return eval(EvalPath.init(), context, false, false);
  }

  /**
   * Evaluates the tree. With a save request on the eval path, applies the save to its target
   * instead, tells the eval path's listener and ends by throwing {@link SaveCompleted}; a target
   * that is not bound ends in {@link SaveNotFoundEvent}.
   */
  public Value eval(EvalPath evalPath, AppianScriptContext context, boolean unused1, boolean unused2) {
    SaveRequest save = evalPath.getSaveRequest();
    if (save == null) {
      try {
        return tree.eval(evalPath, context);
      } catch (ScriptException e) {
        throw UndeclaredExceptionFactory.throwPending(e);
      }
    }
    Id target = save.getAssignId();
    Value<?> oldValue = context.lookup(target);
    if (oldValue == null) {
      throw new SaveNotFoundEvent();
    }
    LocalSideEffect sideEffect = new LocalSideEffect(save.getTrapId(), target, oldValue, save.getAssignValue(), context);
    LocalSideEffectListener listener = evalPath.getLocalSideEffectListener();
    Value<?> newValue = listener == null ? save.getAssignValue() : listener.onSave(sideEffect, true, save);
    context.assign(target, newValue);
    save.markHandled();
    if (listener != null) {
      listener.onSaveRequest(new SaveRequestEvent(context, save.getTrapId(), Collections.singletonList(sideEffect)));
    }
    throw new SaveCompleted();
  }

  /** Records the references of the tree as used; the stand-in has no lazy bindings to discover. */
  public void discover(TopLevelDiscoveryBindings bindings) throws ScriptException {
  }

  /** The parse for partial evaluation; the stand-in evaluates it as it is. */
  public Parse lift() {
    return this;
  }

  @Override
  public String toString() {
    return String.valueOf(expression);
  }
}
