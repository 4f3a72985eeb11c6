/*
 * Pairs a test file with its parsed TestData and the run options: rule depth, saveInto variant and
 * a stateful flag. The shorter constructors chain into the five-argument one. They default
 * ruleLevel and saveIntoVariant to 0 and useStatefulSail to false. toString shows only the file
 * name unless ruleLevel is positive.
 */
package com.torneno.sail.testing.structure;

import java.io.File;

public class TestConfig {

  private final File file;
  private final TestData testData;
  private final boolean useStatefulSail;

  /**
   * Not final, but no setter exists, so both values are fixed at construction.
   */
  private int ruleLevel;
  private int saveIntoVariant;

  public TestData getTestData() {
    return testData;
  }

  public File getFile() {
    return file;
  }

  public TestConfig(File file, TestData testData) {
    this(file, testData, false);
  }

  public TestConfig(File file, TestData testData, boolean useStatefulSail) {
    this(file, testData, 0, 0, useStatefulSail);
  }

  public TestConfig(File file, TestData testData, int ruleLevel, int saveIntoVariant) {
    this(file, testData, ruleLevel, saveIntoVariant, false);
  }

  public TestConfig(File file, TestData testData, int ruleLevel, int saveIntoVariant, boolean useStatefulSail) {
    this.file = file;
    this.testData = testData;
    this.ruleLevel = ruleLevel;
    this.saveIntoVariant = saveIntoVariant;
    this.useStatefulSail = useStatefulSail;
  }

  public int getRuleLevel() {
    return ruleLevel;
  }

  public int getSaveIntoVariant() {
    return saveIntoVariant;
  }

  public boolean shouldUseStatefulSail() {
    return useStatefulSail;
  }

  @Override
  public String toString() {
    // Example: file a.xml with ruleLevel 2 and variant 1 gives "a.xml (depth 2 saveInto variant
    // 1)". With ruleLevel 0 it gives just "a.xml". file must be non-null here.
    if (ruleLevel > 0) {
      return file.getName() + " (depth " + ruleLevel + " saveInto variant " + saveIntoVariant + ")";
    } else {
      return file.getName();
    }
  }
}
