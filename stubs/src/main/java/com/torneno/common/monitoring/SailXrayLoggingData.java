// Stand-in for the platform's class: request logging of what an evaluation did; no log is kept here.
package com.torneno.common.monitoring;

import com.torneno.common.rest.OfflineFormSubmissionResult;

public final class SailXrayLoggingData {
  private SailXrayLoggingData() {
  }

  public static void notifyInitialLoad() {
  }

  public static void notifySubmission() {
  }

  public static void notifyOfflineFormSubmission(OfflineFormSubmissionResult result) {
  }

  public static void notifyStateStateful(boolean stateful) {
  }

  public static void notifyStateEncrypted(long millis) {
  }

  public static void notifyStateCompressed(long millis) {
  }
}
