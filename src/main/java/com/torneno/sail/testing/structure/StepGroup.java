/*
 * JAXB type for a named group of steps. The description, id and ref come from attributes, and each
 * nested step element becomes one entry in the steps list. The list starts empty and there are no
 * setters, so values are filled only by JAXB field access.
 */
package com.torneno.sail.testing.structure;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class StepGroup implements Identifiable {

  @XmlAttribute
  private String description;

  @XmlElement(name = "step")
  private List<Step> steps = new ArrayList<Step>();
  
  @XmlAttribute
  private String id;
  
  @XmlAttribute
  private String ref;
  
  @Override
  public String toString() {
    // Prints identifying fields only, not the nested steps.
    return MoreObjects.toStringHelper(this)
        .add("description", description)
        .add("ref", ref)
        .add("id", id)
        .toString();
  }

  @Override
  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public List<Step> getSteps() {
    return steps;
  }

  public String getRef() {
    return ref;
  }
  
}
