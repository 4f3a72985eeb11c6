package com.torneno.environments.client;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.FormFormats;
import com.torneno.sail.PageFormFactor;
import com.torneno.sail.contracts.SailClientState;
import com.torneno.suite.cfg.Features;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base client state whose defaults describe a plain desktop client with normal form format, no
 * stateful SAIL, navigation, undo/redo or URI data. Subclasses set features, locale and
 * clientName.
 */
public abstract class AbstractClientState implements SailClientState {

  protected Features features;
  protected Locale locale;
  protected String clientName;
  /**
   * False unless a subclass sets it; read by forceSerialSaveProcessingForDynamicOffline().
   */
  protected boolean forceSerialSaveProcessingForDynamicOffline = false;

  /**
   * Returns the Features snapshot for this client.
   */
  @Override
  public Features getFeatures() {
    return features;
  }

  /**
   * Returns the locale for this client.
   */
  @Override
  public Locale getLocale() {
    return this.locale;
  }

  /**
   * Returns the client name as a Value wrapped around a string for expression binding
   */
  @Override
  public Value<String> getUserAgentBinding() {
    return Type.STRING.valueOf(clientName);
  }

  /**
   * Returns the client name as a Value wrapped around a string for expression binding
   */
  @Override
  public Value<String> getUserAgentClientBinding() {
    // Returns the same value as getUserAgentBinding; both read clientName.
    return Type.STRING.valueOf(clientName);
  }

  @Override
  public FormFormats getFormFormat() {
    return FormFormats.NORMAL;
  }

  @Override
  public PageFormFactor getInitialFormFactor() {
    return PageFormFactor.DESKTOP;
  }

  @Override
  public boolean isUsingStatefulSail() {
    return false;
  }

  /**
   * This getter and the state field and URI getters below return null rather than empty values, so
   * callers must treat null as absent.
   */
  @Override
  public Value<String> getClientModeBinding() {
    return null;
  }

  @Override
  public Value<Dictionary> getStateFieldsValue() {
    return null;
  }

  @Override
  public boolean supportsSailNavigation() {
    return false;
  }

  @Override
  public List<String> getUriPathSegments() {
    return null;
  }

  @Override
  public Map<String, List<String>> getUriQueryParameters() {
    return null;
  }

  /**
   *
   * @return whether this client is the business objects schema designer environment
   */
  @Override
  public boolean isDesignerEnvironment() {
    return false;
  }

  /**
   * @return whether the style guide is being used for the interface designer
   */
  @Override
  public boolean isInterfaceDesignerEnvironment() {
    return false;
  }

  @Override
  public boolean supportsUndoRedo() {
    return false;
  }

  /**
   * @return Whether saves should be executed in parallel or serial mode.
   */
  @Override
  public boolean forceSerialSaveProcessingForDynamicOffline() {
    return forceSerialSaveProcessingForDynamicOffline;
  }

  @Override
  public boolean isRecordActionDialog() {
    return false;
  }
}
