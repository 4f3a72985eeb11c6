// Stand-in for the platform's class: the top-level context of an evaluation.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.suite.cfg.Features;

public class AppianScriptContextTop extends AppianScriptContext {
  EvalPathSegmentEncoder evalPathSegmentEncoder;
  EvaluationResultHandler evaluationResultHandler;
  String performanceLogContext = "";

  AppianScriptContextTop() {
    super(null);
  }

  public String getPerformanceLogContext() {
    return performanceLogContext;
  }

  /** Sets the performance log context and returns the one before. */
  public String setPerformanceLogContext(String performanceLogContext) {
    String previous = this.performanceLogContext;
    this.performanceLogContext = performanceLogContext;
    return previous;
  }

  public void notifyInitialEvaluation() {
  }

  public void notifySubsequentReevaluation() {
  }

  /** The form factors the evaluation ran for: the client's form factor binding, if any. */
  String[] formFactors() {
    Value<?> formFactor = bindings.get(UiSourceBindings.ENV_CLIENT_FORM_FACTOR);
    return Value.isNull(formFactor) ? new String[0] : new String[] {formFactor.getRuntimeValue().toString()};
  }

  public String[] evalPathSegmentsAsStringArray() {
    return new String[0];
  }

  public String[] getCurrentAsyncInFlightKeys() {
    return new String[0];
  }

  public Value[] getDynamicResourceBoundCategoriesAsValue() {
    return new Value[] {Type.LIST_OF_INTEGER.nullValue(), Type.LIST_OF_INTEGER.nullValue()};
  }

  /** Whether the client supports offline (its OFFLINE feature) and the UI is offline-enabled, as the bindings say. */
  public boolean isDynamicOfflineSupportedAndEnabled() {
    Value<?> features = bindings.get(UiSourceBindings.ENV_CLIENT_FEATURES);
    Value<?> offline = Value.isNull(features) ? null : features.select(Features.Feature.OFFLINE.toString());
    Value<?> enabled = bindings.get(UiSourceBindings.ENV_UI_OFFLINE_ENABLED);
    return offline != null && offline.booleanValue() && !Value.isNull(enabled) && enabled.booleanValue();
  }

  public boolean isOfflineBatchedRequestsOptimizationEnabled() {
    return false;
  }
}
