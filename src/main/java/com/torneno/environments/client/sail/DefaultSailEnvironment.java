/*
 * Provides a SAIL environment wired with mostly no-op or simple collaborators: a service context
 * built from locale, calendar and time zone, a parser, a feature tracker, an exception transformer
 * and a fixed base URI. An EvaluationEnvironment must be configured before construction, or
 * construction fails. The three-argument constructor builds every collaborator and the others
 * chain to it. Only the two-argument form sets the async-status service, which is otherwise null.
 * Most getters return instances made at construction. The upload handler is created per call, and
 * the nested UI updater is one static instance shared by all environments.
 */
package com.torneno.environments.client.sail;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.environments.client.DerivedSailServiceContextFactory;
import com.torneno.environments.client.NoOpReevaluationMetricFactory;
import com.torneno.environments.client.NoOpSailFileUploadHandler;
import com.torneno.environments.client.NoOpSailXRayLogger;
import com.torneno.environments.client.SimpleFeatureContextTracker;
import com.torneno.sail.UiExpressionParser;
import com.torneno.sail.UiSource;
import com.torneno.sail.async.AsyncEvaluationCompletionStatusService;
import com.torneno.sail.contracts.NestedUiSourceUpdater;
import com.torneno.sail.contracts.SailEnvironment;
import com.torneno.sail.contracts.SailExceptionTransformer;
import com.torneno.sail.contracts.SailFeatureContextTracker;
import com.torneno.sail.contracts.SailFileUploadHandler;
import com.torneno.sail.contracts.SailLegacyFormService;
import com.torneno.sail.contracts.SailReevaluationMetricFactory;
import com.torneno.sail.contracts.SailServiceContextFactory;
import com.torneno.sail.contracts.SailXrayLogger;
import com.torneno.sail.portable.PortableSailExceptionTransformer;

import java.util.Locale;
import java.util.TimeZone;

public class DefaultSailEnvironment implements SailEnvironment {
  private static final String baseUri = "/";
  private static final String GREGORIAN_CALENDAR_ID = "gregorian";

  private final SailXrayLogger xRayLogger;
  private final UiExpressionParser uiExpressionParser;
  private final SailFeatureContextTracker featureContextTracker;
  private final SailReevaluationMetricFactory reevaluationMetricFactory;
  private final SailServiceContextFactory serviceContextFactory;
  private final SailExceptionTransformer sailExceptionTransformer;
  /**
   * Not final, because the two-argument constructor assigns it after chaining to this(locale). The
   * other constructors leave it null.
   */
  private AsyncEvaluationCompletionStatusService asyncEvaluationCompletionStatusService;

  /**
   * One shared result is returned for every nested source before evaluation. It is built with true
   * and a null second value, and their meaning is set by EvaluateNestedUiResult.
   */
  private static final NestedUiSourceUpdater.EvaluateNestedUiResult DEFAULT_EVALUATE_NESTED_UI_RESULT = new NestedUiSourceUpdater.EvaluateNestedUiResult(true,
      null);
  /**
   * Stateless and shared by every instance. Before evaluation it always returns the shared result
   * without touching the source, and after evaluation it ignores all of its arguments.
   */
  private static final NestedUiSourceUpdater DEFAULT_NESTED_UI_SOURCE_UPDATER = new NestedUiSourceUpdater() {
    @Override
    public NestedUiSourceUpdater.EvaluateNestedUiResult updateNestedUiSourceBeforeEvaluation(UiSource uiSource) {
      return DEFAULT_EVALUATE_NESTED_UI_RESULT;
    }

    @Override
    public void updateNestedUiSourceAfterEvaluation(
        UiSource uiSource,
        AppianBindings appianBindings,
        ReevaluationMetrics.Snapshot uiPerformanceMetrics,
        Value ui) {

    }
  };

  /**
   * Uses the gregorian calendar and no explicit time zone.
   *
   * @param locale of user context
   */
  public DefaultSailEnvironment(Locale locale) {
    // Passes a null time zone, which the service context factory receives as given.
    this(locale, GREGORIAN_CALENDAR_ID, null);
  }

  /**
   * @param locale of user context
   * @param asyncEvaluationCompletionStatusService tells which async evaluations have finished
   */
  public DefaultSailEnvironment(Locale locale, AsyncEvaluationCompletionStatusService asyncEvaluationCompletionStatusService) {
    this(locale);
    this.asyncEvaluationCompletionStatusService = asyncEvaluationCompletionStatusService;
  }

  /**
   * @param locale of user context
   * @param calendarId calendar used by the service context
   * @param timeZone time zone used by the service context
   */
  public DefaultSailEnvironment(Locale locale, String calendarId, TimeZone timeZone) {
    // Runs before any field is set, so when no EvaluationEnvironment is configured, construction
    // fails and no partly built instance escapes.
    PortablePreconditions.checkArgument(EvaluationEnvironment.isConfigured(), "An EvaluationEnvironment must be configured.");
    xRayLogger = new NoOpSailXRayLogger();
    featureContextTracker = new SimpleFeatureContextTracker();
    reevaluationMetricFactory = new NoOpReevaluationMetricFactory();
    serviceContextFactory = new DerivedSailServiceContextFactory(locale, calendarId, timeZone);
    uiExpressionParser = new UiExpressionParser();
    sailExceptionTransformer = new PortableSailExceptionTransformer();
  }

  @Override
  public String getBaseUri() {
    return baseUri;
  }

  @Override
  public UiExpressionParser getUiExpressionParser() {
    return uiExpressionParser;
  }

  @Override
  public SailServiceContextFactory getSailServiceContextFactory() {
    return serviceContextFactory;
  }

  @Override
  public SailFeatureContextTracker getSailFeatureContextTracker() {
    return featureContextTracker;
  }

  @Override
  public SailXrayLogger getSailXrayLogger() {
    return xRayLogger;
  }

  @Override
  public SailReevaluationMetricFactory getSailReevaluationMetricFactory() {
    return reevaluationMetricFactory;
  }

  @Override
  public boolean isStatefulUiEnabled() {
    return false;
  }

  @Override
  public SailFileUploadHandler getSailFileUploadHandler() {
    // Returns a new handler on each call, unlike the collaborator getters above, which return the
    // same instance every time.
    return new NoOpSailFileUploadHandler();
  }

  @Override
  public NestedUiSourceUpdater getSailNestedUiSourceUpdater() {
    return DEFAULT_NESTED_UI_SOURCE_UPDATER;
  }

  @Override
  public SailExceptionTransformer getSailExceptionTransformer() {
    return sailExceptionTransformer;
  }

  @Override
  public SailLegacyFormService getSailLegacyFormService() {
    return null;
  }

  /**
   * For example, a TimeZone with ID "UTC" gives "UTC". The ID is returned as is, with no
   * validation or normalization.
   */
  @Override
  public String getValidTimeZoneId(TimeZone timeZone) {
    // Null when no time zone was given.
    return timeZone == null ? null : timeZone.getID();
  }

  @Override
  public AsyncEvaluationCompletionStatusService asyncEvaluationCompletionStatusService() {
    return asyncEvaluationCompletionStatusService;
  }
}
