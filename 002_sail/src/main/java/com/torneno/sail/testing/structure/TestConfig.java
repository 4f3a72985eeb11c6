package com.torneno.sail.testing.structure;

import java.io.File;

public class TestConfig {
  private final File file;
  private final TestData testData;
  private int ruleLevel;
  private int saveIntoVariant;

  public TestData getTestData() {
    return testData;
  }

  public File getFile() {
    return file;
  }

  /**
   * Depth and variant default to 0. With these values toString shows just the file name.
   */
  public TestConfig(File file, TestData testData) {
    this(file,testData,0,0);
  }

  public TestConfig(File file, TestData testData, int ruleLevel, int saveIntoVariant) {
    this.file = file;
    this.testData = testData;
    this.ruleLevel = ruleLevel;
    this.saveIntoVariant = saveIntoVariant;
  }

  public int getRuleLevel() {
    return ruleLevel;
  }

  public int getSaveIntoVariant() {
    return saveIntoVariant;
  }

  @Override
  public String toString() {
    // Depth and variant are shown only for a positive ruleLevel, e.g. "a.xml (depth 2 saveInto
    // variant 1)". The file must not be null here.
    if (ruleLevel>0) {
      return file.getName()+" (depth "+ruleLevel+" saveInto variant "+saveIntoVariant+")";
    }
    else {
      return file.getName();
    }
  }
}
