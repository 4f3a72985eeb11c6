// Stand-in for the platform's class: tracks running evaluations; here it only hands out their ids.
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContext;

import java.util.UUID;

public class EvaluationStatusService {
  public String startEvaluation(AppianScriptContext context, SailEndpointData sailEndpointData) {
    return UUID.randomUUID().toString();
  }

  /**
   * No memory is measured, so the snapshot only names the evaluation.
   */
  public ESMemorySnapshot getMemorySnapshot(String esId) {
    return new ESMemorySnapshot(esId);
  }

  public void stopEvaluation(String esId) {
  }
}
