// Stand-in for the platform's class: the signals a lifted evaluation made in a context, and change propagation over them.
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;

import java.util.ArrayList;
import java.util.List;

public class SignalRegistry {
  private final List<Signal> signals = new ArrayList<>();

  Signal register(Tree tree, EvalPath evalPath, AppianScriptContext context) {
    Signal signal = new Signal(signals.size() + 1, tree, evalPath, context);
    signals.add(signal);
    return signal;
  }

  /** Ends the first evaluation; the stand-in's graph is complete as soon as its signals are made. */
  public void onInitialEvaluationEnd() {
  }

  /** Evaluates every signal again, in the order they were made, against the context's current state. */
  public void runChangePropagation() throws ScriptException {
    for (Signal signal : new ArrayList<>(signals)) {
      signal.propagate();
    }
  }

  /** How many signals the registry holds. */
  public int size() {
    return signals.size();
  }
}
