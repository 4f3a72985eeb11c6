// Stand-in for the platform's class: conversions between Java and platform storage.
package com.torneno.core.type;

import java.sql.Timestamp;

public final class Cast {
  private Cast() {
  }

  public static Timestamp toKTimestamp(long millis) {
    return new Timestamp(millis);
  }
}
