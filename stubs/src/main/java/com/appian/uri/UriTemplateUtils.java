// Stand-in for the platform's class: writes URI templates out for a client.
package com.appian.uri;

import java.util.Map;
import java.util.TreeMap;

public final class UriTemplateUtils {
  private UriTemplateUtils() {
  }

  /**
   * A JSON object from each key to its template, in key order, e.g. {@code {"record":"/r/{id}"}}.
   */
  public static String buildUriTemplateString(Map<UriTemplateKey, UriTemplate> templates) {
    Map<String, String> sorted = new TreeMap<>();
    templates.forEach((key, template) -> sorted.put(String.valueOf(key), String.valueOf(template)));
    StringBuilder json = new StringBuilder("{");
    sorted.forEach((key, template) -> {
      if (json.length() > 1) {
        json.append(',');
      }
      json.append(quote(key)).append(':').append(quote(template));
    });
    return json.append('}').toString();
  }

  private static String quote(String text) {
    return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}
