// Stand-in for the platform's class: helpers for the values of a UI configuration.
package com.torneno.uidesigner;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;

public final class UiConfigHelper {
  private UiConfigHelper() {
  }

  /**
   * The updates as one list value, in their order.
   */
  public static TypedValue convertListOfNtvToTv(List<NamedTypedValue> updates, ExtendedDataTypeProvider typeProvider) {
    return new TypedValue(AppianTypeLong.LIST_OF_VARIANT, updates.toArray(new NamedTypedValue[0]));
  }
}
