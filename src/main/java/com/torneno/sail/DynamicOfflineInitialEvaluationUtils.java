/*
 * Helps with the first evaluation of a source that supports dynamic offline.
 * isDynamicOfflineInitialEval decides whether this case applies. setPreEvaluationOfflineBindings
 * seeds context attributes before evaluation. updateResponseWithOfflineData afterwards writes the
 * wrapper expression and the generator's JSON into the response record.
 */
package com.torneno.sail;

import com.torneno.core.Data;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.fn.task.SubmittedOfflineTaskIds;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailPreviousUiConfig;

public final class DynamicOfflineInitialEvaluationUtils {

  private static final String OFFLINE_DATA_KEY = "offlineData";
  private static final Value<?>[] UI_EXPRESSION_PATH = new Value<?>[]{ Type.STRING.valueOf("uiExpression") };
  private static final Value<?> ATTRIBUTES = Type.STRING.valueOf("@attributes");
  private static final Value<?> ANY_ATTRIBUTE = Type.STRING.valueOf("@anyAttribute");
  private static final Value<?>[] OFFLINE_DATA_PATH = new Value[] { ATTRIBUTES, ANY_ATTRIBUTE, Type.STRING.valueOf(OFFLINE_DATA_KEY) };

  private DynamicOfflineInitialEvaluationUtils() {
    // Prevent instantiation
  }

  public static void setPreEvaluationOfflineBindings(
      AppianScriptContextTop context,
      TopLevelDiscoveryBindings discoveryBindings
  ) {
    // When the discovered expression uses the submitted-offline-task-ids function, seeds its
    // context attribute with an empty integer list.
    if (discoveryBindings.getEvaluable().containsKey(SubmittedOfflineTaskIds.FN_ID)) {
      context.setAttribute(
          SubmittedOfflineTaskIds.FLOW_SUBMITTED_OFFLINE_TASK_IDS,
          Type.LIST_OF_INTEGER.valueOf(new Integer[0])
      );
    }
    // Sets the attribute only when the optimization is on; it is never set to false here.
    if (context.isOfflineBatchedRequestsOptimizationEnabled()) {
      context.setAttribute("offlineBatchedRequestsOptimizationEnabled", Value.TRUE);
    }
  }

  public static Value<Record> updateResponseWithOfflineData(
      Value<Record> rawResponse,
      AppianScriptContextTop context,
      UiSource.DesignerAndWrapperParses designerAndWrapperParses,
      TopLevelDiscoveryBindings topLevelDiscoveryBindings,
      DynamicOfflineSupport dynamicOfflineSupport
  ) {
    DynamicOfflineDataGenerator dynamicOfflineDataGenerator = dynamicOfflineSupport.getDynamicOfflineDataGenerator();
    SaveRequestEvent.Action[] offlineSupportedActions = dynamicOfflineSupport.getOfflineSupportedActions();
    Domain[] offlineDomainsForDirtyCheck = dynamicOfflineSupport.getOfflineDomainsForDirtyCheck();
    SaveRequestEvent.Action[] offlineActionsClearingDirtyFlag = dynamicOfflineSupport.getOfflineActionsClearingDirtyFlag();
    // The wrapper parse replaces uiExpression, while the designer parse goes only to the
    // generator.
    String wrapperExpression = designerAndWrapperParses.getWrapperParse().getParseTree().toString();

    // The second update starts from this result, so the response carries both edits.
    Value<Record> response = Data.update(rawResponse, UI_EXPRESSION_PATH, Type.STRING.valueOf(wrapperExpression), context);
    String designerUiExpression = designerAndWrapperParses.getDesignerParse().getParseTree().toString();
    String offlineDataJson = dynamicOfflineDataGenerator.getOfflineDataJson(offlineSupportedActions, offlineDomainsForDirtyCheck, offlineActionsClearingDirtyFlag, context, topLevelDiscoveryBindings, designerUiExpression);
    return Data.update(response, OFFLINE_DATA_PATH, Type.STRING.valueOf(offlineDataJson), context);
  }

  public static boolean isDynamicOfflineInitialEval(
      SailPreviousUiConfig sailPreviousUiConfig, AppianScriptContextTop context, UiSource uiSource
  ) {
    // The instanceof check guards the cast; a source whose generator is null, a context without
    // dynamic offline enabled, or any evaluation after the first all yield false.
    return uiSource instanceof DynamicOfflineSupport && ((DynamicOfflineSupport) uiSource).getDynamicOfflineDataGenerator() != null &&
        context.isDynamicOfflineSupportedAndEnabled() && UiEvaluator.isFirstEvaluation(sailPreviousUiConfig);
  }
}
