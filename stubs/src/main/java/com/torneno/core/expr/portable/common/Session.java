// Stand-in for the platform's class: the locale and time zone that an evaluation runs in.
package com.torneno.core.expr.portable.common;

import java.util.Locale;
import java.util.TimeZone;

public interface Session {
  Locale getLocale();

  TimeZone getTimeZone();

  default Object getAttribute(Object key) {
    return null;
  }
}
