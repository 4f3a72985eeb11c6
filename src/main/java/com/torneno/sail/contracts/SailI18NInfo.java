/*
 * Describes a UI's locale, time zone, calendar, number separators and text direction, and converts
 * them to a portable value.
 */
package com.torneno.sail.contracts;

import com.torneno.core.expr.portable.Value;

public interface SailI18NInfo {
  public String getLocale();

  public String getTimezoneId();

  public String getCalendarId();

  public String getDecimalSeparator();

  public String getGroupingSeparator();

  public Boolean isRtl();

  public default Boolean isLtr() {
    return !isRtl();
  }

  public Value toValue();
}
