/*
 * JAXB root element for a reusable block of test content: step groups, steps, test variables,
 * three assertion kinds and scopes, named by the refName and file attributes. List fields start
 * empty, so a document that omits an element gives an empty list rather than null. Only
 * testVariables, refName and file can stay null. The getters return the live lists, not copies.
 */
package com.torneno.sail.testing.structure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReusableConfig {

  /**
   * Each repeated child element uses a singular name, such as stepGroup, while the Java field is a
   * plural list.
   */
  @XmlElement(name = "stepGroup")
  private List<StepGroup> stepGroups = new ArrayList<StepGroup>();

  @XmlElement(name = "step")
  private List<Step> steps = new ArrayList<Step>();

  /**
   * A single optional element, null when absent. Unlike the other children it is not a list.
   */
  @XmlElement(nillable = true, required = false)
  private TestVariables testVariables;

  @XmlElement(name = "assertion")
  private List<TestAssertions.Assertion> assertions = new ArrayList<TestAssertions.Assertion>();

  @XmlElement(name = "assertionWithVars")
  private List<TestAssertions.AssertionWithVars> assertionsWithVars = new ArrayList<TestAssertions.AssertionWithVars>();

  /**
   * refName and file are XML attributes of the root element, not child elements.
   */
  @XmlAttribute(name = "refName")
  private String refName;

  @XmlAttribute(name = "file")
  private String file;
  
  /**
   * Each scope element gives one Scope, with its id attribute and its text value.
   */
  @XmlElement(name = "scope")
  private List<Scope> scopes = new ArrayList<Scope>();

  public List<StepGroup> getStepGroups() {
    return stepGroups;
  }

  public List<Step> getSteps() {
    return steps;
  }

  public TestVariables getTestVariables() {
    return testVariables;
  }

  public List<TestAssertions.Assertion> getAssertions() {
    return assertions;
  }

  public List<TestAssertions.AssertionWithVars> getAssertionsWithVars() {
    return assertionsWithVars;
  }
  
  public String getRefName() {
    return refName;
  }

  public String getFile() {
    return file;
  }
  
  public List<Scope> getScopes() {
    return scopes;
  }
  
}
