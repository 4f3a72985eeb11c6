package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.UiConfigLike;

/**
 * Entry point for re-evaluating a dynamic UI. The TypedValue form applies post-processing, such as
 * column collapsing. The Value form applies none and rejects sources that would need it.
 */
public interface UiService {
  /**
   * Full evaluation of a dynamic UI reference, replays all design-time conditions and reevaluating expressions in an expression rule that might
   * have dependencies on keys from UiSource.
   *
   * @param uiSource    source of reactions
   * @param uiConfig      UiConfig to reevaluate
   * @return TypedValue representation of the given ui config, null if no new ui config was returned
   */
  TypedValue reevaluateUi(UiSource uiSource, UiConfigLike uiConfig) throws DismissalEvent;

  /**
   * Equivalent to {@link #reevaluateUi} but retaining the raw {@link Value} instead of converting to a {@link TypedValue}.
   * This form of UI evaluation applies no special-purpose 'post-processing'
   */
  Value<Record> reevaluateUiAsValue(UiSource uiSource, UiConfigLike uiConfig) throws DismissalEvent;
}
