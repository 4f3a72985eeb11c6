/*
 * Evaluates UI expressions directly to record values through the AbstractUiService flow. The
 * evaluator it uses is built from collaborators that the SailEnvironment supplies.
 */
package com.torneno.sail;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.tracing.SafeTracer;

/**
 * Evaluates UIExpressions to Values.
 * Forms from Form Designer or Legacy Forms are not supported.
 */
public class IsolatedUiUiService extends AbstractUiService<Value<com.torneno.core.data.Record>> {

  public IsolatedUiUiService(final SailEnvironment sailEnvironment, final SafeTracer tracer) {
    super(sailEnvironment, tracer);
  }

  @Override
  protected Value<com.torneno.core.data.Record> evaluateLegacyForm(final UiSource uiSource) {
    // Legacy forms are rejected with an unchecked error instead of being evaluated.
    throw new UnsupportedOperationException("Form Designer's forms or other legacy forms are not supported");
  }

  @Override
  protected ValueUiEvaluator getUiEvaluator(UiSource uiSource) {
    // Every collaborator of the evaluator comes from the sail environment; only the source and the
    // tracer vary per call.
    return ValueUiEvaluator
        .createUiEvaluator(uiSource, tracer, sailEnvironment.getSailNestedUiSourceUpdater(), sailEnvironment.getSailXrayLogger(),
            sailEnvironment.getSailFeatureContextTracker(), sailEnvironment.getSailServiceContextFactory(), sailEnvironment.getSailFileUploadHandler(),
            sailEnvironment.getSailReevaluationMetricFactory());
  }

  @Override
  void validateFormFormat(UiSource uiSource) {
    final FormFormats formFormat = uiSource.getFormFormats();
    // A null format or UNFORMATTED passes; SMALL, NORMAL and NORMAL_NON_MOBILE_ENABLED all require
    // formatting and are rejected.
    if (formFormat != null && formFormat.requiresFormatting()) {
      throw new UnsupportedOperationException("Column-collapsing is not supported for Value-based evaluation");
    }
  }

  @Override
  AppianRuntimeException localizeException(final UiSource uiSource, final AppianRuntimeException e) {
    // Exceptions are returned unchanged, so this service applies no localization.
    return e;
  }

  @Override
  AppianRuntimeException localizeException(final UiSource uiSource, final ExpressionRuntimeException ere) {
    return ere;
  }
}
