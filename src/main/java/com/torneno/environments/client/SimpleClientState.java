package com.torneno.environments.client;

import com.torneno.sail.FormFormats;
import com.torneno.sail.PageFormFactor;
import com.torneno.suite.cfg.Features;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Locale;

/**
 * A client state class for clients with small form factors. The form format is always small;
 * the initial form factor is tablet portrait for tablets and phone otherwise.
 */
public class SimpleClientState extends AbstractClientState {
  /**
   * Picks tablet portrait or phone as the initial form factor; fixed at construction.
   */
  private final boolean isTablet;

  @ObjectiveCName("initWithFeatures:locale:clientName:isTablet:")
  public SimpleClientState(Features supportedFeatures, Locale locale, String clientName,
      boolean isTablet) {
    this.features = supportedFeatures;
    this.locale = locale;
    this.clientName = clientName;
    this.isTablet = isTablet;
  }

  @Override
  public FormFormats getFormFormat() {
    return FormFormats.SMALL;
  }

  @Override
  public PageFormFactor getInitialFormFactor() {
    return isTablet ? PageFormFactor.TABLET_PORTRAIT : PageFormFactor.PHONE;
  }

  /**
   * The only setting that can change after construction. When true, the inherited getter reports
   * that saves run serially rather than in parallel.
   */
  @ObjectiveCName("setForceSerialSaveProcessingForDynamicOffline:")
  public void setForceSerialSaveProcessingForDynamicOffline(boolean forceSerial) {
    this.forceSerialSaveProcessingForDynamicOffline = forceSerial;
  }
}
