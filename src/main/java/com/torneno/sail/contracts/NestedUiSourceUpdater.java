package com.torneno.sail.contracts;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.sail.UiSource;

/**
 * NestedUiSourceUpdater abstracts the serialization/deserialization of nested (embedded) sail into a contents component
 * into an interface that can be implemented across different environments.
 */
public interface NestedUiSourceUpdater {

  /**
   * If the {@link UiSource} contains a nested content object, this method will make any modification necessary to the
   * {@link UiSource} in order to allow it to be successfully evaluated in the current environment.
   * 
   * @param uiSource the UiSource
   * @return an {@link EvaluateNestedUiResult} with the necessary fields to evaluate the nested ui
   */
  EvaluateNestedUiResult updateNestedUiSourceBeforeEvaluation(UiSource uiSource);

  /**
   * Updates the injected nested bindings so that subsequent requests using the same serialized state have the updated
   * values.
   * 
   * @param nestedSerializedUiSource - the nested UiSource to update
   * @param injectedBindings - the appian bindings that should be injected into the state
   * @param injectedSnapshot - the metrics snapshot that should be injected into the state
   * @param evaluationResult - the evaluated SAIL as a portable value
   *
   */
  void updateNestedUiSourceAfterEvaluation(
      UiSource nestedSerializedUiSource,
      AppianBindings injectedBindings,
      ReevaluationMetrics.Snapshot injectedSnapshot,
      Value evaluationResult);

  /**
   * Wrapper for the necessary fields from {@link NestedUiSourceUpdater#updateNestedUiSourceBeforeEvaluation(UiSource)}
   */
  class EvaluateNestedUiResult {

    // A flag returned by #updateNestedUiSourceBeforeEvaluation(UiSource) to determine whether or not nested ui should be evaluated.
    private final boolean shouldEvaluateNestedUi;

    // Optional field to indicate the result of expression evaluation if #shouldEvaluateNestedUi is false
    private final Value<String> evaluationReplacement;

    /**
     * @param shouldEvaluateNestedUi if the nested SAIL should be evaluated
     * @param evaluationReplacement the replacement SAIL in place of evaluated nested SAIL, can be null if
     *        {@code shouldEvaluateNestedUi=true}
     */
    public EvaluateNestedUiResult(boolean shouldEvaluateNestedUi, Value evaluationReplacement) {
      this.shouldEvaluateNestedUi = shouldEvaluateNestedUi;
      this.evaluationReplacement = evaluationReplacement;
    }

    public boolean shouldEvaluateNestedUi() {
      return shouldEvaluateNestedUi;
    }

    public Value<String> getEvaluationReplacement() {
      return evaluationReplacement;
    }
  }
}
