package com.torneno.sail.testing.structure;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An update of the component with the given label. The type is a {@link SupportedComponentType}
 * name and the value, the element's text content, is read according to it.
 */
@XmlType
public class Update {
  private String label;
  private String type;
  private String value;

  @XmlAttribute
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @XmlAttribute
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @XmlValue
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
