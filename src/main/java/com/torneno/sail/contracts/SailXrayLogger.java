/*
 * Declares the events that an environment's logger receives during a SAIL request: initial load,
 * submission, the outcome and evaluation count of an offline submission, and whether the request
 * is async. It also defines the labels for offline submission outcomes.
 */
package com.torneno.sail.contracts;

import com.torneno.core.evaluationstatus.SailEndpointData;

/**
 * SailXray logger has the responsibility of logging write operations to sail data to common XrayData interface for each system environment.
 */
public interface SailXrayLogger {

  SailEndpointData getSailEndpointData();

  void notifyInitialLoad();

  void notifySubmission();

  void notifyOfflineFormSubmission(OfflineFormSubmissionResult offlineFormSubmissionResult);

  void notifyIsAsyncRequest(boolean isAsyncRequest);

  void notifyOfflineEvaluationCount(int evaluationCount);

  public static enum OfflineFormSubmissionResult {
    SUCCEEDED("Succeeded"),
    VALIDATION_FAILURE("Validation Failure"),
    MISMATCH_FAILURE("Form Mismatch Failure");

    private String value;

    OfflineFormSubmissionResult(String s){
      this.value = s;
    }

    public String getValue() {
      return this.value;
    }

    /**
     * Matches against the display label rather than the constant name, ignoring case. For example,
     * "validation failure" yields VALIDATION_FAILURE, while "VALIDATION_FAILURE" or null matches
     * nothing and returns null.
     */
    public static OfflineFormSubmissionResult fromKey(String key){
      for (OfflineFormSubmissionResult offlineFormResult : OfflineFormSubmissionResult.values()){
        if (offlineFormResult.getValue().equalsIgnoreCase(key)){
          return offlineFormResult;
        }
      }
      return null;
    }
  }
}
