package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailMetricsCollector;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.UiConfigLike;

/**
 * Entry point for re-evaluating a dynamic UI. The portable services ({@link AbstractUiService})
 * evaluate a {@link SailPreviousUiConfig} into a T; the server service ({@link UiServiceImpl})
 * evaluates a {@link UiConfigLike}. Each service overrides the forms it evaluates and refuses the
 * others. The TypedValue form applies post-processing, such as column collapsing. The Value form
 * applies none and rejects sources that would need it.
 *
 * @param <T> the UI definition the SailPreviousUiConfig forms return
 */
public interface UiService<T> {

  /**
   * Same as {@link #reevaluateUi(UiSource, SailPreviousUiConfig, boolean)} outside an existing
   * evaluation.
   */
  default T reevaluateUi(UiSource uiSource, SailPreviousUiConfig uiConfig) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not evaluate a SailPreviousUiConfig");
  }

  /**
   * Same as {@link #reevaluateUi(UiSource, SailPreviousUiConfig, boolean, SailMetricsCollector)}
   * with a collector that collects nothing.
   */
  default T reevaluateUi(UiSource uiSource, SailPreviousUiConfig uiConfig, boolean isInContextOfExistingEvaluation) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not evaluate a SailPreviousUiConfig");
  }

  /**
   * Evaluates the source's UI, applying the updates of the previous UI when it carries a context or
   * updates; a null config means a first evaluation.
   *
   * @param uiSource source of reactions
   * @param uiConfig the previous UI's context, uuid, i18n info and updates, or null
   * @param isInContextOfExistingEvaluation true when nested in an evaluation that already records
   *          the reevaluation metrics
   * @param sailMetricsCollector receives the metrics of this reevaluation
   * @return the new UI definition
   */
  default T reevaluateUi(UiSource uiSource, SailPreviousUiConfig uiConfig, boolean isInContextOfExistingEvaluation,
      SailMetricsCollector sailMetricsCollector) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not evaluate a SailPreviousUiConfig");
  }

  /**
   * Full evaluation of a dynamic UI reference, replays all design-time conditions and reevaluating expressions in an expression rule that might
   * have dependencies on keys from UiSource.
   *
   * @param uiSource    source of reactions
   * @param uiConfig      UiConfig to reevaluate
   * @return TypedValue representation of the given ui config, null if no new ui config was returned
   */
  default TypedValue reevaluateUi(UiSource uiSource, UiConfigLike uiConfig) throws DismissalEvent {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not evaluate a UiConfigLike");
  }

  /**
   * Equivalent to {@link #reevaluateUi} but retaining the raw {@link Value} instead of converting to a {@link TypedValue}.
   * This form of UI evaluation applies no special-purpose 'post-processing'
   */
  default Value<Record> reevaluateUiAsValue(UiSource uiSource, UiConfigLike uiConfig) throws DismissalEvent {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not evaluate a UiConfigLike");
  }
}
