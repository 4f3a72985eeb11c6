/*
 * Common id accessor shared by steps, step groups, scopes and assertions.
 */
package com.torneno.sail.testing.structure;

public interface Identifiable {
  String getId();
}
