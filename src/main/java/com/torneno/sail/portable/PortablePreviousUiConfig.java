package com.torneno.sail.portable;

import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailI18NInfo;
import com.torneno.sail.contracts.SailPreviousUiConfig;

/**
 * The previous UI as a client sends it back for reevaluation: the context, uuid and i18n info of the
 * previous result, plus the new updates.
 */
public class PortablePreviousUiConfig implements SailPreviousUiConfig {
  private final Value<?> context;
  private final String uuid;
  private final SailI18NInfo sailI18nInfo;
  private final Value<?> updates;

  public PortablePreviousUiConfig(Value<?> context, String uuid, SailI18NInfo sailI18nInfo, Value<?> updates) {
    this.context = context;
    this.uuid = uuid;
    this.sailI18nInfo = sailI18nInfo;
    this.updates = updates;
  }

  @Override
  public SailI18NInfo getSailI18nInfo() {
    return sailI18nInfo;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public Value<?> getUpdates() {
    return updates;
  }

  @Override
  public Value<?> getContext() {
    return context;
  }
}
