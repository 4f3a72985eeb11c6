// Stand-in for the platform's class: the server settings, read from system properties with their defaults.
package com.torneno.suite;

public class SuiteConfiguration {
  public static final String BASE_URI = "torneno.suite.baseUri";

  /**
   * The path under which the server's pages are found; "/suite" by default.
   */
  public String getBaseUri() {
    return System.getProperty(BASE_URI, "/suite");
  }
}
