// Stand-in for the platform's class: the uuid of the user an evaluation runs for.
package com.torneno.core.expr.portable;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UserUuidProvider {
  /** The stand-in derives a user's uuid from the user's name. */
  public String getCurrentUserUuid(String userName) {
    return UUID.nameUUIDFromBytes(String.valueOf(userName).getBytes(StandardCharsets.UTF_8)).toString();
  }

  /** Whether the uuid is the current user's; the stand-in has no current user beyond the evaluation's. */
  public boolean isMatching(String userUuid) {
    return userUuid != null;
  }
}
