/*
 * Legacy form service for the portable environment that rejects every request by throwing
 * UnsupportedOperationException, so legacy forms are never evaluated here.
 */
package com.torneno.sail.portable;

import com.torneno.sail.UiSource;
import com.torneno.sail.contracts.LegacyForm;
import com.torneno.sail.contracts.SailLegacyFormService;

public class PortableLegacyFormService implements SailLegacyFormService {

  @Override
  public LegacyForm evaluateLegacyForm(UiSource uiSource) {
    throw new UnsupportedOperationException("Can not evaluate legacy forms");
  }
}
