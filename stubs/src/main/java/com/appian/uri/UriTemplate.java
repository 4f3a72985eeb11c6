// Stand-in for the platform's class: a URI with placeholders, such as /records/{id}.
package com.appian.uri;

public final class UriTemplate {
  private final String template;

  public UriTemplate(String template) {
    this.template = template;
  }

  @Override
  public String toString() {
    return template;
  }
}
