/*
 * Describes settings carried over from a previous UI: locale info, an identifier, updates and
 * context.
 */
package com.torneno.sail.contracts;

import com.torneno.core.expr.portable.Value;

public interface SailPreviousUiConfig {
  SailI18NInfo getSailI18nInfo();

  String getUuid();

  Value<?> getUpdates();

  Value<?> getContext();

  /**
   * Returns the shared instance whose getters all return null.
   */
  static SailPreviousUiConfig empty() {
    return EmptyPreviousUiConfig.EMPTY_UI_CONFIG;
  }
}
