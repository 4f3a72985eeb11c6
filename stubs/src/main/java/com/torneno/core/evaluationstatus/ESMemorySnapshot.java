// Stand-in for the platform's class: the memory use of one tracked evaluation.
package com.torneno.core.evaluationstatus;

public class ESMemorySnapshot {
  private final String esId;

  public ESMemorySnapshot(String esId) {
    this.esId = esId;
  }

  @Override
  public String toString() {
    return "ESMemorySnapshot[" + esId + "]";
  }
}
