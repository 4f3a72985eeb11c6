// Stand-in for the platform's class: a node of a lifted evaluation's dependency graph: it keeps the value of its tree in its context.
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.List;

/**
 * Change propagation ({@link SignalRegistry#runChangePropagation()}) evaluates the tree again in
 * the same context, so the signal's value follows the saves applied to that context.
 */
public class Signal {
  private final int id;
  private final Tree tree;
  private final EvalPath evalPath;
  private final AppianScriptContext context;
  private Value<?> value;

  Signal(int id, Tree tree, EvalPath evalPath, AppianScriptContext context) {
    this.id = id;
    this.tree = tree;
    this.evalPath = evalPath;
    this.context = context;
  }

  /**
   * The lifted form of a tree: evaluating it makes a signal of the tree, registered with the
   * signal registry of the context's top, and gives the signal as a value whose
   * {@link #memoValue} is the tree's value.
   */
  public static Tree lift(Tree tree) {
    return new Lifted(tree);
  }

  /** Evaluates the tree again and keeps its value. */
  void propagate() throws ScriptException {
    value = tree.eval(evalPath, context);
  }

  public int id() {
    return id;
  }

  /** The context the signal evaluates in. */
  public AppianScriptContext context() {
    return context;
  }

  /** The value of the last evaluation. */
  public Value<?> memoValue(EvalPath evalPath, AppianScriptContext context) {
    return value;
  }

  @Override
  public String toString() {
    return "Signal#" + id + "[" + value + "]";
  }

  private static final class Lifted extends Tree {
    private final Tree tree;

    Lifted(Tree tree) {
      this.tree = tree;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      Signal signal = context.getAppianTopParent().getSignalRegistry().register(tree, evalPath, context);
      signal.propagate();
      return Type.SIGNAL.valueOf(signal);
    }

    @Override
    public List<Tree> children() {
      return Collections.singletonList(tree);
    }
  }
}
