package com.torneno.sail.contracts;

import com.torneno.sail.UiSource;
import com.torneno.services.ServiceContext;

/**
 * Supplies the service context (locale, time zone, calendar) that an evaluation of a {@link UiSource} runs under in the
 * current environment.
 */
public interface SailServiceContextFactory {

  /**
   * @param uiSource the UiSource being evaluated
   * @return the service context of the current evaluation
   */
  ServiceContext getCurrentEvaluationServiceContext(UiSource uiSource);
}
