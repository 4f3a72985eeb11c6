// Stand-in for the platform's class: who is calling, with the locale, calendar and time zone they use.
package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

public interface ServiceContext {
  String getName();

  Locale getLocale();

  TimeZone getTimeZone();

  String getCalendarID();

  boolean isRtl();
}
