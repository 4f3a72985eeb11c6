package com.torneno.sail.testing.structure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One test case: a description and its steps as repeated step elements. index and muted are
 * attributes; muted stays null, and is not written, when absent.
 */
@XmlType(propOrder = { "description", "steps" })
public class Case {
  private String description;
  private List<Step> steps = new ArrayList<Step>();
  private Boolean muted;
  private int index;

  @XmlAttribute
  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  @XmlAttribute
  public Boolean getMuted() {
    return muted;
  }

  public void setMuted(Boolean muted) {
    this.muted = muted;
  }

  @XmlElement
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @XmlElement(name = "step")
  public List<Step> getSteps() {
    return steps;
  }

  public void setSteps(List<Step> steps) {
    this.steps = steps;
  }
}
