/*
 * Provides one shared previous-UI configuration whose getters all return null, for use where there
 * is no earlier UI state.
 */
package com.torneno.sail.contracts;

import com.torneno.core.expr.portable.Value;

/**
 * A {@link SailPreviousUiConfig} with null values for all properties
 */
final class EmptyPreviousUiConfig implements SailPreviousUiConfig {

  /**
   * Shared by every caller of SailPreviousUiConfig.empty(); the private constructor keeps it the
   * only instance.
   */
  static final EmptyPreviousUiConfig EMPTY_UI_CONFIG = new EmptyPreviousUiConfig();

  private EmptyPreviousUiConfig() {}

  @Override
  public SailI18NInfo getSailI18nInfo() {
    return null;
  }

  @Override
  public String getUuid() {
    return null;
  }

  @Override
  public Value<?> getUpdates() {
    return null;
  }

  @Override
  public Value<?> getContext() {
    return null;
  }
}
