// Stand-in for the platform's class: the session of the JVM's locale and time zone.
package com.torneno.core.data;

import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;

import java.util.Locale;
import java.util.TimeZone;

public final class DefaultSession {
  private DefaultSession() {
  }

  public static Session getDefaultSession() {
    return new SessionImpl(Locale.getDefault(), TimeZone.getDefault());
  }
}
