package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.tracing.SafeTracer;

/**
 * UiService for the {@link UiEvaluator} which computes a UI definition wrapped in a {@link Value}. Legacy forms are
 * not supported by this service.
 */
public class ValueUiService extends AbstractUiService<Value<Record>> {
  public ValueUiService(SailEnvironment sailEnvironment, SafeTracer tracer) {
    super(sailEnvironment, tracer);
  }

  @Override
  protected Value<Record> evaluateLegacyForm(UiSource uiSource) {
    throw new UnsupportedOperationException("Form Designer's forms or other legacy forms are not supported");
  }

  @Override
  protected UiEvaluator<Value<Record>> getUiEvaluator(UiSource uiSource) {
    return ValueUiEvaluator.createUiEvaluator(uiSource, tracer, sailEnvironment.getSailNestedUiSourceUpdater(),
        sailEnvironment.getSailXrayLogger(), sailEnvironment.getSailFeatureContextTracker(),
        sailEnvironment.getSailServiceContextFactory(), sailEnvironment.getSailFileUploadHandler(),
        sailEnvironment.getSailReevaluationMetricFactory());
  }
}
