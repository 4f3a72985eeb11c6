/*
 * Maps an element whose ref attribute and text content are exposed read-only. It is used by
 * ReusableConfig, TestData and AssertionWithVars.
 */
package com.torneno.sail.testing.structure;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class TestVariables {

  @XmlAttribute(name = "ref")
  private String ref;

  @XmlValue
  private String value;

  public String getRef() {
    return ref;
  }

  public String getValue() {
    return value;
  }
}
