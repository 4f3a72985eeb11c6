// Stand-in for the platform's class: builds the service context of a user.
package com.torneno.services;

import java.awt.ComponentOrientation;
import java.util.Locale;
import java.util.TimeZone;

public final class ServiceContextFactory {
  private static final String GREGORIAN_CALENDAR_ID = "gregorian";

  private ServiceContextFactory() {
  }

  /**
   * A context for the named user, with no locale, calendar or time zone until its i18n settings
   * are populated.
   */
  public static ServiceContext getServiceContext(String username) {
    return new UserServiceContext(username);
  }

  /**
   * Fills in what the context lacks with the defaults of this machine: its locale and time zone
   * and the gregorian calendar.
   */
  public static void populateServiceContextI18nSettings(ServiceContext serviceContext) {
    UserServiceContext context = (UserServiceContext) serviceContext;
    if (context.locale == null) {
      context.locale = Locale.getDefault();
    }
    if (context.timeZone == null) {
      context.timeZone = TimeZone.getDefault();
    }
    if (context.calendarId == null) {
      context.calendarId = GREGORIAN_CALENDAR_ID;
    }
  }

  private static final class UserServiceContext implements ServiceContext {
    private final String name;
    private Locale locale;
    private TimeZone timeZone;
    private String calendarId;

    private UserServiceContext(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Locale getLocale() {
      return locale;
    }

    @Override
    public TimeZone getTimeZone() {
      return timeZone;
    }

    @Override
    public String getCalendarID() {
      return calendarId;
    }

    @Override
    public boolean isRtl() {
      return locale != null && !ComponentOrientation.getOrientation(locale).isLeftToRight();
    }
  }
}
