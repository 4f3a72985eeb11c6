// Stand-in for the platform's class: the features a client supports, as a set of flags.
package com.torneno.suite.cfg;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class Features {
  /**
   * A feature a client may support.
   */
  public enum Feature {
    REACT_CLIENT,
    OFFLINE,
    NON_STRING_CONTEXT,
    NO_CONTENT_RESPONSE
  }

  private final Set<Feature> supported;

  public Features(Feature... supported) {
    this.supported = EnumSet.noneOf(Feature.class);
    this.supported.addAll(Arrays.asList(supported));
  }

  public boolean supports(Feature feature) {
    return supported.contains(feature);
  }

  public boolean supportsReactClient() {
    return supports(Feature.REACT_CLIENT);
  }

  public boolean supportsOffline() {
    return supports(Feature.OFFLINE);
  }

  public boolean supportsNonStringContext() {
    return supports(Feature.NON_STRING_CONTEXT);
  }

  public boolean supportsNoContentResponse() {
    return supports(Feature.NO_CONTENT_RESPONSE);
  }

  /**
   * The hexadecimal code of the flags: bit n is set when the n-th feature is supported.
   */
  @Override
  public String toString() {
    long bits = 0;
    for (Feature feature : supported) {
      bits |= 1L << feature.ordinal();
    }
    return Long.toHexString(bits);
  }
}
