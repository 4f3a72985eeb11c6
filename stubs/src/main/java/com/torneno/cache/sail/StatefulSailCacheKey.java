// Stand-in for the platform's class: the key of a UI state: the session and the state's id.
package com.torneno.cache.sail;

import java.io.Serializable;
import java.util.Objects;

public class StatefulSailCacheKey implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String sessionId;
  private final String stateId;

  /**
   * A state outside any session has an empty session id, so its key reads back the same from
   * {@link #toString()}.
   */
  public StatefulSailCacheKey(String sessionId, String stateId) {
    this.sessionId = sessionId == null ? "" : sessionId;
    this.stateId = stateId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StatefulSailCacheKey)) {
      return false;
    }
    StatefulSailCacheKey other = (StatefulSailCacheKey) o;
    return sessionId.equals(other.sessionId) && Objects.equals(stateId, other.stateId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId, stateId);
  }

  /**
   * {@code sessionId:stateId}.
   */
  @Override
  public String toString() {
    return sessionId + ":" + stateId;
  }
}
