/*
 * Maps an element whose id attribute and text content become id and value, with no setters.
 */
package com.torneno.sail.testing.structure;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class Scope implements Identifiable{

  @XmlAttribute
  private String id;
  
  @XmlValue
  private String value;

  @Override
  public String getId() {
    return id;
  }
  
  public String getValue() {
    return value;
  }
  
}
