package com.torneno.sail.testing.structure;

import com.torneno.sail.testing.structure.TestAssertions.Assertion;
import com.torneno.sail.testing.structure.TestAssertions.AssertionWithVars;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Marshalled child elements follow this order. Each name must match a mapped property name, and
 * attributes such as index, id and ref are not listed.
 */
@XmlType(propOrder={"description", "update", "reusableExpression", "expected", "assertions", "assertionsWithVars", "invocations"})
public class Step implements Identifiable {

  private List<Update> update = new ArrayList<Update>();
  private String description;
  private Expected expected;
  private String reusableExpression;
  private List<Assertion> assertions = new ArrayList<Assertion>();
  // There is no setter, so JAXB reads and fills this field directly. Each entry is its own
  // assertionWithVars element.
  @XmlElement(name="assertionWithVars")
  private List<AssertionWithVars> assertionsWithVars = new ArrayList<AssertionWithVars>();
  // These flags are boxed so that a missing attribute stays null. The is-methods below read null
  // as false.
  @XmlAttribute
  private Boolean failureExpected;
  @XmlAttribute
  private Boolean failureExpectedForRule;
  @XmlAttribute
  private Boolean submissionExpected;
  // This stays null when the element is absent. There is no setter, so it can only come from XML.
  @XmlElement
  private Integer invocations;
  @XmlAttribute
  private String ref;
  private Long sleep;
  private String id;
  private long executionTime;
  private int index;
  
  public Step() {
    
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("description", description)
        .add("expected", expected).add("failureExpected",failureExpected)
        .add("failureExpectedForRule",failureExpectedForRule)
        .add("ref", ref).add("id", id).toString();
  }

  // The index is primitive, so it reads as 0 when the attribute is missing.
  @XmlAttribute
  public int getIndex() {
    return index;
  }
  public void setIndex(int index) {
    this.index = index;
  }
  @XmlAttribute
  public Long getSleep() {
    return sleep;
  }
  public void setSleep(Long sleep) {
    this.sleep = sleep;
  }
  @Override
  @XmlAttribute
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  @XmlElement
  public List<Update> getUpdate() {
    return update;
  }
  public void setUpdate(List<Update> update) {
    this.update = update;
  }
  @XmlElement
  public String getReusableExpression() {
    return reusableExpression;
  }
  public void setReusableExpression(String reusableExpression) {
    this.reusableExpression = reusableExpression;
  }

  @XmlElement
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }

  @XmlElement
  public Expected getExpected() {
    return expected;
  }
  public void setExpected(Expected expected) {
    this.expected = expected;
  }
  @XmlElement(name="assertion")
  public List<Assertion> getAssertions() {
    return assertions;
  }
  public void setAssertions(List<Assertion> assertions) {
    this.assertions = assertions;
  }

  public List<AssertionWithVars> getAssertionsWithVars() {
    return assertionsWithVars;
  }

  // Null (attribute not given) and FALSE both give false.
  public boolean isFailureExpected() {
    return Boolean.TRUE.equals(failureExpected);
  }
  public boolean isFailureExpectedForRule() {
    return Boolean.TRUE.equals(failureExpectedForRule);
  }
  public boolean isSubmissionExpected() {
    return Boolean.TRUE.equals(submissionExpected);
  }
  public Integer getInvocations() {
    return invocations;
  }
  public String getRef() {
    return ref;
  }
  
  // The execution time is kept out of XML. It is only set through the setter below.
  public @XmlTransient long getExecutionTime() {
    return executionTime;
  }
  public void setExecutionTime(long executionTime) {
    this.executionTime = executionTime;
  }
  
}
