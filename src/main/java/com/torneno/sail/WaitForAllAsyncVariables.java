package com.torneno.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.async.AsyncVariableResultsCacheService;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.sail.async.AsyncEvaluationCompletionStatusService;
import com.torneno.sail.async.DefaultAsyncEvaluationCompletionStatusService;

/**
 * Waits until every async evaluation that the UI left in flight (the keys its evaluation keeps in
 * {@link UiSourceBindings#FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT}) has finished, so that a test reads
 * their results. Returns true; fails when they are not all finished within the time limit.
 */
@ResourceBound(ResourceBoundCategory.IO_BOUND)
public class WaitForAllAsyncVariables extends PublicFunction {
  public static final String FN_NAME = "waitForAllAsyncVariables";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private static final long POLL_INTERVAL_MS = 20;
  private static final long TIMEOUT_MS = 60_000;

  private final transient AsyncEvaluationCompletionStatusService completionStatusService;

  public WaitForAllAsyncVariables(AsyncVariableResultsCacheService asyncVariableResultsCacheService) {
    this.completionStatusService = new DefaultAsyncEvaluationCompletionStatusService(asyncVariableResultsCacheService);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    check(args, 0, 0);
    Value<?> inFlight = context.lookup(UiSourceBindings.FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT);
    String[] keys = Value.isNull(inFlight) ? new String[0] : (String[]) Type.LIST_OF_STRING.castStorage(inFlight, context);
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    // The service tells whether any of the keys it is given has finished, so each key is asked alone.
    for (String key : keys) {
      while (!completionStatusService.anyAsyncTaskFinished(new String[] {key})) {
        if (System.currentTimeMillis() > deadline) {
          throw new ScriptException("The async evaluation " + key + " did not finish within " + TIMEOUT_MS + " ms");
        }
        try {
          Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new ScriptException(e);
        }
      }
    }
    return Value.TRUE;
  }
}
