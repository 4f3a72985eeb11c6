// Stand-in for the platform's class: a parsed expression that evaluates in a context, and in save mode applies a save.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.SaveNotFoundEvent;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.SaveRequestActivator;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.tree.Call;
import com.torneno.core.expr.tree.visitor.ProcessDataDependencyVisitor;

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
   * Evaluates the tree. With a save request on the eval path (or the context) it evaluates in save
   * mode: the component whose saveInto has the save's trap id applies the save through
   * {@link SaveRequestActivator} and ends the evaluation by throwing {@link SaveCompleted}; when no
   * saveInto has that path, the save ends in {@link SaveNotFoundEvent}.
   */
  public Value eval(EvalPath evalPath, AppianScriptContext context, boolean unused1, boolean unused2) {
    Value value;
    try {
      value = tree.eval(evalPath, context);
    } catch (ScriptException e) {
      throw UndeclaredExceptionFactory.throwPending(e);
    }
    if (evalPath.getSaveRequest() != null || context.getSaveRequest() != null) {
      throw new SaveNotFoundEvent();
    }
    return value;
  }

  /** Records the references the tree reads, and the functions it calls. */
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    new ProcessDataDependencyVisitor(null).visit(tree).forEach(bindings::use);
    discoverCalls(tree, bindings);
  }

  private static void discoverCalls(Tree tree, DiscoveryBindings bindings) {
    if (tree instanceof Call) {
      bindings.getEvaluable().put(((Call) tree).getFunction(), tree);
    }
    tree.children().forEach(child -> discoverCalls(child, bindings));
  }

  /** The parse for partial evaluation: its tree evaluates into a signal that keeps its value. */
  public Parse lift() {
    return new Parse(expression, Signal.lift(tree));
  }

  @Override
  public String toString() {
    return String.valueOf(expression);
  }
}
