/*
 * Supplies one fixed service context for every evaluation, built once from the locale, calendar id
 * and time zone given to the constructor.
 */
package com.torneno.environments.client;

import com.torneno.sail.UiSource;
import com.torneno.sail.contracts.SailServiceContextFactory;
import com.torneno.services.ServiceContext;

import java.util.Locale;
import java.util.TimeZone;

public class DerivedSailServiceContextFactory implements SailServiceContextFactory {
  private final DerivedServiceContext derivedServiceContext;

  public DerivedSailServiceContextFactory(
      Locale locale, String calendarId, TimeZone timeZone) {
    this.derivedServiceContext = new DerivedServiceContext(locale, calendarId, timeZone);
  }

  @Override
  public ServiceContext getCurrentEvaluationServiceContext(UiSource uiSource) {
    // The uiSource argument is ignored, so every caller shares this one instance created in the
    // constructor.
    return derivedServiceContext;
  }
}
