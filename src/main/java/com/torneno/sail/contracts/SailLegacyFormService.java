package com.torneno.sail.contracts;

import com.torneno.sail.UiSource;

/**
 * Evaluates the legacy (non-SAIL) forms a {@link UiSource} can stand for, in environments that support them.
 */
public interface SailLegacyFormService {

  /**
   * @param uiSource a UiSource for a tempo or legacy form
   * @return the evaluated legacy form
   */
  LegacyForm evaluateLegacyForm(UiSource uiSource);
}
