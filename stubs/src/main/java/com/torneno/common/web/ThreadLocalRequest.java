// Stand-in for the platform's class: the HTTP request the current thread serves, if any.
package com.torneno.common.web;

import javax.servlet.http.HttpServletRequest;

public final class ThreadLocalRequest {
  private ThreadLocalRequest() {
  }

  /**
   * No servlet container runs around the stand-ins, so no thread serves a request.
   */
  public static HttpServletRequest get() {
    return null;
  }
}
