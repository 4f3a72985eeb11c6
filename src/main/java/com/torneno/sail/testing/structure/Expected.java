package com.torneno.sail.testing.structure;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The expected value is the element's text content; it is null when absent.
 */
@XmlType
public class Expected {
  private String value;

  @XmlValue
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
