// Stand-in for the platform's class: the top-level context of an evaluation.
package com.torneno.core.expr;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;

public class AppianScriptContextTop extends AppianScriptContext {
  Object sourceSerializedBindings;
  boolean serialEvaluation;
  EvalPathSegmentEncoder evalPathSegmentEncoder;

  AppianScriptContextTop() {
    super(null);
  }

  public Object getSourceSerializedBindings() {
    return sourceSerializedBindings;
  }

  public void notifyInitialEvaluation() {
  }

  public void notifySubsequentReevaluation() {
  }

  /** The form factors the evaluation ran for: the client's form factor binding, if any. */
  String[] formFactors() {
    Value<?> formFactor = (Value<?>) bindings.get(UiSourceBindings.ENV_CLIENT_FORM_FACTOR);
    return Value.isNull(formFactor) ? new String[0] : new String[] {formFactor.getRuntimeValue().toString()};
  }

  public String[] evalPathSegmentsAsStringArray() {
    return new String[0];
  }

  public String[] getCurrentAsyncInFlightKeys() {
    return new String[0];
  }

  public Value<Dictionary> getDynamicResourceBoundCategoriesAsValue() {
    return Dictionary.empty();
  }

  public boolean isDynamicOfflineSupportedAndEnabled() {
    return false;
  }

  public boolean isOfflineBatchedRequestsOptimizationEnabled() {
    return false;
  }

  public Value<Integer> isSerialEvaluation() {
    return Type.getBooleanValue(serialEvaluation);
  }
}
