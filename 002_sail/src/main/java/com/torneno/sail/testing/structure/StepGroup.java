package com.torneno.sail.testing.structure;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each step element becomes one entry of steps, in document order.
 */
@XmlType
public class StepGroup implements Identifiable {  
  
  @XmlAttribute
  private String description;
  /**
   * These fields have no setters, so JAXB fills them directly and nothing else assigns them.
   */
  @XmlElement(name="step")
  private List<Step> steps = new ArrayList<Step>();
  @XmlAttribute
  private String id;
  @XmlAttribute
  private String ref;  
  public StepGroup() {
    
  }
  
  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("description", description).add("ref", ref)
        .add("id", id).toString();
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
