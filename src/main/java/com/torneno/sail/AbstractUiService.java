/*
 * Runs one UI reevaluation with shared tracing, metrics and error handling, and leaves the actual
 * evaluation to subclasses. The four-argument reevaluateUi does all the work; the shorter
 * overloads default to a top-level call and to a shared default collector. Legacy or tempo forms
 * go to evaluateLegacyForm. Every other source is validated, tagged on the tracer and handed to
 * the UiEvaluator a subclass supplies through getUiEvaluator. Runtime exceptions are rethrown
 * localized to the client's locale. The finally block always calls onEnd and, for top-level calls
 * only, closes the reevaluation metrics and records the duration.
 */
package com.torneno.sail;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.SailMetricsCollector;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.sail.portable.PortableSailMetricsCollector;
import com.torneno.sail.tracing.Tag;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * T is whatever one evaluation produces; subclasses fix it and implement evaluateLegacyForm and
 * getUiEvaluator.
 */
public abstract class AbstractUiService<T> implements UiService<T> {

  /**
   * Shared by every instance and used only by the overloads that take no collector, so its
   * shouldCollectMetrics answer then decides metric capture.
   */
  private static final PortableSailMetricsCollector NO_OP_METRICS_COLLECTOR = new PortableSailMetricsCollector();
  /**
   * Held as a double so the duration division is floating point: 1,500,000,000 ns gives 1.5
   * seconds, not the integer 1.
   */
  private static final double NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);

  protected final SailEnvironment sailEnvironment;
  protected final SafeTracer tracer;

  /**
   * Fails fast when any of five collaborators is absent; a null sailEnvironment fails with a
   * NullPointerException on the first getter. The tracer is stored unchecked.
   */
  public AbstractUiService(SailEnvironment sailEnvironment, SafeTracer tracer) {
    PortablePreconditions.checkNotNull(sailEnvironment.getSailXrayLogger(), "A SailXrayLogger is required.");
    PortablePreconditions.checkNotNull(sailEnvironment.getUiExpressionParser(), "A UiExpressionParser is required.");
    PortablePreconditions.checkNotNull(sailEnvironment.getSailServiceContextFactory(), "A SailServiceContextFactory is required.");
    PortablePreconditions.checkNotNull(sailEnvironment.getSailFeatureContextTracker(), "A SailFeatureContextTracker is required.");
    PortablePreconditions.checkNotNull(sailEnvironment.getSailReevaluationMetricFactory(), "A SailReevaluationMetricFactory is required.");
    this.sailEnvironment = sailEnvironment;
    this.tracer = tracer;
  }

  @Override
  public T reevaluateUi(
      UiSource uiSource,
      SailPreviousUiConfig uiConfig
  ) {
    // Treats the call as top level, so metrics are started and ended around it.
    return reevaluateUi(uiSource, uiConfig, false);
  }

  @Override
  public T reevaluateUi(
      UiSource uiSource,
      SailPreviousUiConfig uiConfig,
      boolean isInContextOfExistingEvaluation
  ) {
    // Falls back to the shared default collector.
    return reevaluateUi(uiSource, uiConfig, isInContextOfExistingEvaluation, NO_OP_METRICS_COLLECTOR);
  }

  @Override
  public T reevaluateUi(
      UiSource uiSource,
      SailPreviousUiConfig uiConfig,
      boolean isInContextOfExistingEvaluation,
      SailMetricsCollector sailMetricsCollector
  ) {
    // Checked before metrics start, so a null source fails without opening a span or a
    // measurement.
    Preconditions.checkNotNull(uiSource);
    // Read once here and later passed to the evaluator as captureSaveMetrics; the designer
    // override below does not affect it.
    boolean metricsCollectorShouldCollectMetrics = sailMetricsCollector.shouldCollectMetrics();
    // True in the designer environment even when the collector does not ask for metrics.
    boolean isMetricsEnabled = isMetricsEnabledOverride(uiSource, sailMetricsCollector);
    String encryptionSalt = uiSource.getEncryptionSalt();
    // Only a call with isInContextOfExistingEvaluation false starts these metrics here and ends
    // them in the finally block, so a nested call neither starts nor ends them.
    ReevaluationMetrics reevaluationMetrics = EvaluationEnvironment.getReevaluationMetrics();
    // Taken before onInit and the span, so the recorded duration also covers the legacy path and
    // failed evaluations.
    long startNanos = System.nanoTime();
    if (!isInContextOfExistingEvaluation) {
      reevaluationMetrics.onReevaluationStart(encryptionSalt, isMetricsEnabled, isMetricsEnabled);
    }
    // Computed outside the try so the finally block can label the duration with it.
    final String uiSourceClassName = uiSource.getClass().getSimpleName();
    // With try-with-resources the span is closed before either catch block or the finally block
    // runs.
    try (CloseableSpan span = tracer.createCloseableSpan("SAIL Evaluation")) {
      uiSource.onInit();

      // Legacy forms return before validation and tagging, but the finally block still runs onEnd
      // and the metrics.
      if (uiSource.isTempoOrLegacyForm()) {
        return evaluateLegacyForm(uiSource);
      }

      validateFormFormat(uiSource);
      tracer.setTag("isInContextOfExistingEvaluation", isInContextOfExistingEvaluation);
      tracer.setTag("isFirstEvaluation", UiEvaluator.isFirstEvaluation(uiConfig));
      tracer.setTag("threadId", Thread.currentThread().getId());
      tracer.setTag(AllowedSailFrameworkStringTags.threadName, Thread.currentThread().getName());
      tracer.setTag(AllowedSailFrameworkStringTags.uiSourceType, uiSourceClassName);
      tracer.setTag(AllowedSailFrameworkStringTags.performanceLogName, uiSource.getPerformanceLogName());
      // Source-specific tags are applied after the common ones.
      for (Tag tag : uiSource.getTracingTags()) {
        tag.traceWith(tracer);
      }

      return reevaluateUi0(uiSource, uiConfig, metricsCollectorShouldCollectMetrics);
    } catch (ExpressionRuntimeException ere) {
      throw localizeException(uiSource, ere);
    } catch (AppianRuntimeException e) {
      throw localizeException(uiSource, e);
    } finally {
      // Runs on success, on the early legacy return and on failure alike.
      uiSource.onEnd();
      if (!isInContextOfExistingEvaluation) {
        // Ends the metrics before the duration is measured, so that work is counted in the
        // duration.
        onReevaluationMetricsEnd(encryptionSalt, reevaluationMetrics, sailMetricsCollector);
        long durationNanos = System.nanoTime() - startNanos;
        double durationSeconds = durationNanos / NANOS_PER_SECOND;
        // Durations are grouped by the source's simple class name, for example one bucket for each
        // UiSource subclass.
        sailEnvironment.getReevaluationMetricsObserver().recordReevaluationDuration(uiSourceClassName, durationSeconds);
      }
    }
  }

  /**
   * Allows custom validation of the form format for specific
   * implementations in child classes.
   */
  void validateFormFormat(UiSource uiSource) {}

  /**
   * Uses the client state's locale when a client state exists and has a locale, and otherwise the
   * locale of the current evaluation service context. It then converts the runtime exception to
   * its checked form and has the exception transformer localize that.
   */
  AppianRuntimeException localizeException(
      UiSource uiSource,
      AppianRuntimeException e
  ) {
    Locale clientStateLocale = uiSource.getSailClientState() != null
        ? uiSource.getSailClientState().getLocale()
        : null;
    Locale locale = clientStateLocale == null
        ? sailEnvironment
        .getSailServiceContextFactory()
        .getCurrentEvaluationServiceContext(uiSource)
        .getLocale()
        : clientStateLocale;

    AppianException delegate = e.toAppianException();
    return sailEnvironment
        .getSailExceptionTransformer()
        .localizeException(delegate, locale);
  }

  AppianRuntimeException localizeException(
      UiSource uiSource,
      ExpressionRuntimeException ere
  ) {
    Locale clientStateLocale = uiSource.getSailClientState() != null
        ? uiSource.getSailClientState().getLocale()
        : null;
    Locale locale = clientStateLocale == null
        ? sailEnvironment
        .getSailServiceContextFactory()
        .getCurrentEvaluationServiceContext(uiSource)
        .getLocale()
        : clientStateLocale;

    return sailEnvironment
        .getSailExceptionTransformer()
        .createLocalizedObfuscatedException(ere, locale);
  }

  /**
   * Called inside the span, so a runtime exception thrown here is localized like any other.
   */
  protected abstract T evaluateLegacyForm(UiSource uiSource);

  /**
   * Asks the subclass for an evaluator for this source and runs it on the previous config.
   */
  private T reevaluateUi0(
      UiSource uiSource,
      SailPreviousUiConfig uiConfig,
      boolean captureSaveMetrics
  ) {
    UiEvaluator<T> uiEvaluator = getUiEvaluator(uiSource);
    return uiEvaluator.eval(uiConfig, captureSaveMetrics);
  }

  protected abstract UiEvaluator<T> getUiEvaluator(UiSource uiSource);

  // Metrics are enabled in the designer environment or when the collector asks for them; a source
  // without a client state is not in the designer environment
  boolean isMetricsEnabledOverride(
      UiSource uiSource,
      SailMetricsCollector sailMetricsCollector
  ) {
    return (uiSource.getSailClientState() != null && uiSource.getSailClientState().isDesignerEnvironment())
        || sailMetricsCollector.shouldCollectMetrics();
  }

  /**
   * Always closes the snapshot for this salt, but forwards it to the collector only when the
   * collector asks for metrics.
   */
  void onReevaluationMetricsEnd(
      String encryptionSalt,
      ReevaluationMetrics reevaluationMetrics,
      SailMetricsCollector sailMetricsCollector
  ) {
    ReevaluationMetrics.Snapshot snapshot = reevaluationMetrics.onReevaluationEnd(encryptionSalt);
    if (sailMetricsCollector.shouldCollectMetrics()) {
      sailMetricsCollector.onReevaluationMetricsEnd(encryptionSalt, reevaluationMetrics, snapshot);
    }
  }
}
