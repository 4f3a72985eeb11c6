// Stand-in for the platform's class: the name a URI template is known by.
package com.appian.uri;

import java.util.Objects;

public final class UriTemplateKey {
  private final String name;

  public UriTemplateKey(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UriTemplateKey && Objects.equals(name, ((UriTemplateKey) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
