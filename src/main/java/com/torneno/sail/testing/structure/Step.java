/*
 * JAXB type for one test step. Its elements are a description, updates, a reusable expression, an
 * expected result, three assertion lists and an invocation count. Its attributes are failure and
 * submission flags, ref, sleep, id and index. propOrder fixes the order of the child elements.
 * Index and sleep are written as attributes through their getters. Execution time is runtime-only
 * and excluded from XML. The flag attributes are stored as Boolean, and the is accessors read an
 * absent flag as false.
 */
package com.torneno.sail.testing.structure;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Every name here must match a bound element property. If a property is added without adding it
 * here, JAXB rejects the class mapping.
 */
@XmlType(propOrder = { "description", "update", "reusableExpression", "expected", "assertions", "assertionsWithVars", "assertionUsingTypeAndLabel", "invocations"})
public class Step implements Identifiable {
  private List<Update> update = new ArrayList<Update>();
  private String description;
  private Expected expected;
  private String reusableExpression;
  private List<TestAssertions.Assertion> assertions = new ArrayList<TestAssertions.Assertion>();

  // Repeated elements are named assertionWithVars, and each one unmarshals into an
  // AssertionWithVars in this list.
  @XmlElement(name = "assertionWithVars")
  private List<TestAssertions.AssertionWithVars> assertionsWithVars = new ArrayList<TestAssertions.AssertionWithVars>();

  @XmlElement(name = "assertionUsingTypeAndLabel")
  private List<TestAssertions.AssertionUsingTypeAndLabel> assertionUsingTypeAndLabel = new ArrayList<TestAssertions.AssertionUsingTypeAndLabel>();

  // A nullable Boolean, so an omitted attribute stays null instead of false. isFailureExpected
  // turns that null into false.
  @XmlAttribute
  private Boolean failureExpected;
  
  @XmlAttribute
  private Boolean failureExpectedForRule;
  
  @XmlAttribute
  private Boolean submissionExpected;

  // Written as a child element, not an attribute, and null when omitted.
  @XmlElement
  private Integer invocations;
  
  @XmlAttribute
  private String ref;
  
  // Long, not long, so an unset sleep stays null rather than reading as 0.
  private Long sleep;
  private String id;
  // Measured at runtime and set through setExecutionTime. The getter is XmlTransient, so this
  // value never appears in XML.
  private long executionTime;
  // A primitive int, so an unset index reads as 0 and is still written as an attribute.
  private int index;
  
  @Override
  public String toString() {
    // Logs only the identifying and outcome fields. Update, assertion and invocation contents are
    // left out.
    return MoreObjects.toStringHelper(this)
        .add("description", description)
        .add("expected", expected)
        .add("failureExpected", failureExpected)
        .add("failureExpectedForRule", failureExpectedForRule)
        .add("ref", ref)
        .add("id", id)
        .toString();
  }
  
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

  @XmlElement(name = "assertion")
  public List<TestAssertions.Assertion> getAssertions() {
    return assertions;
  }

  public void setAssertions(List<TestAssertions.Assertion> assertions) {
    this.assertions = assertions;
  }

  public List<TestAssertions.AssertionWithVars> getAssertionsWithVars() {
    return assertionsWithVars;
  }

  public List<TestAssertions.AssertionUsingTypeAndLabel> getAssertionUsingTypeAndLabel() {
    return assertionUsingTypeAndLabel;
  }

  public boolean isFailureExpected() {
    // Boolean.TRUE.equals returns false for both null and FALSE. Example: an attribute that is
    // absent gives false, and "true" gives true.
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

  // XmlTransient keeps this runtime timing out of the marshalled XML.
  @XmlTransient
  public long getExecutionTime() {
    return executionTime;
  }

  public void setExecutionTime(long executionTime) {
    this.executionTime = executionTime;
  }
}
