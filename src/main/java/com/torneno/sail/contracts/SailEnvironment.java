package com.torneno.sail.contracts;

import com.torneno.environments.client.NoOpReevaluationMetricsObserver;
import com.torneno.sail.DynamicOfflineDataGenerator;
import com.torneno.sail.UiExpressionParser;
import com.torneno.sail.async.AsyncEvaluationCompletionStatusService;

import java.util.TimeZone;

// Indirection layer representing the environment in which the SAIL framework is operating. The API is primarily a means 
// to delegate functionality to the current environment.
public interface SailEnvironment {

  public String getBaseUri();

  // Specifies whether this environment supports stateful sail.
  public boolean isStatefulUiEnabled();

  public SailFileUploadHandler getSailFileUploadHandler();

  public UiExpressionParser getUiExpressionParser();

  public SailFeatureContextTracker getSailFeatureContextTracker();

  public SailXrayLogger getSailXrayLogger();

  default void setSailXrayLogger(SailXrayLogger sailXrayLogger) {}

  public NestedUiSourceUpdater getSailNestedUiSourceUpdater();

  public SailReevaluationMetricFactory getSailReevaluationMetricFactory();

  public SailServiceContextFactory getSailServiceContextFactory();

  public SailExceptionTransformer getSailExceptionTransformer();

  default ReevaluationMetricsObserver getReevaluationMetricsObserver() {
    return NoOpReevaluationMetricsObserver.INSTANCE;
  }

  public SailLegacyFormService getSailLegacyFormService();

  public String getValidTimeZoneId(TimeZone tzObject);

  default DynamicOfflineDataGenerator getDynamicOfflineDataGenerator() {
    return null;
  }

  AsyncEvaluationCompletionStatusService asyncEvaluationCompletionStatusService();
}
