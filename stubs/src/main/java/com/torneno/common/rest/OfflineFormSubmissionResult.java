// Stand-in for the platform's class: how the submission of a form made offline ended.
package com.torneno.common.rest;

public enum OfflineFormSubmissionResult {
  SUCCEEDED,
  VALIDATION_FAILURE
}
