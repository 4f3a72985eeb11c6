/*
 * Logger that records nothing: every notification is ignored and no endpoint data is kept.
 */
package com.torneno.environments.client;

import com.torneno.core.evaluationstatus.SailEndpointData;
import com.torneno.sail.contracts.SailXrayLogger;

public class NoOpSailXRayLogger implements SailXrayLogger {
  @Override
  public SailEndpointData getSailEndpointData() {
    // Returns null rather than an empty object, so callers reading endpoint data must handle a
    // null result.
    return null;
  }

  @Override
  public void notifyInitialLoad() {
  }

  @Override
  public void notifySubmission() {
  }

  @Override
  public void notifyOfflineFormSubmission(OfflineFormSubmissionResult offlineFormSubmissionResult) {
  }

  @Override
  public void notifyIsAsyncRequest(boolean isAsyncRequest) {
  }

  @Override
  public void notifyOfflineEvaluationCount(int count) {
  }
}
