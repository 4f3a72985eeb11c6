// Stand-in for the platform's class: the function that lists the tasks submitted while offline.
package com.torneno.core.expr.fn.task;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public final class SubmittedOfflineTaskIds {
  public static final Id FN_ID = new Id(Domain.FN, "submittedOfflineTaskIds");
  /**
   * Where the ids of the submitted tasks are kept.
   */
  public static final Id FLOW_SUBMITTED_OFFLINE_TASK_IDS = new Id(Domain.FLOW, "submittedOfflineTaskIds");

  private SubmittedOfflineTaskIds() {
  }
}
