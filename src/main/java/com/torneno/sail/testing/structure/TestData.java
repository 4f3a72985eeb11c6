/*
 * JAXB root element for a test file. It holds the main expression, bindings, rules, expected
 * result, assertions, cases of steps, setup and teardown expressions, test variables, reusable
 * configs and client settings. Properties are bound through the annotated getter and setter pairs,
 * and propOrder fixes the order of the child elements. getCase and getStep index into the cases
 * list. The assertion lists and cases start empty. rule, testVariables and configs have no initial
 * list and stay null when their elements are absent.
 */
package com.torneno.sail.testing.structure;

import com.torneno.suiteapi.rules.FreeformRule;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder uses property names taken from the getters, for example assertionUsingTypeAndLabels
 * and configs, not the field names. Renaming a getter means updating this list.
 */
@XmlRootElement
@XmlType(propOrder = { "trexUserType", "trexClientMode", "setupExpression", "expression", "expected", "initialAssertions", "assertions",
    "assertionUsingTypeAndLabels", "cases", "teardownExpression", "bindings", "rule", "invocations",  "uiSource", "testVariables", "configs" })
public class TestData {

  private String expression;
  private String bindings;
  private List<FreeformRule> rule;
  private Expected expected;
  private List<TestAssertions.Assertion> initialAssertions = new ArrayList<TestAssertions.Assertion>();
  // The field is singular, but the property is getAssertions and its elements are named assertion.
  private List<TestAssertions.Assertion> assertion = new ArrayList<TestAssertions.Assertion>();
  private List<TestAssertions.AssertionUsingTypeAndLabel> assertionUsingTypeAndLabel = new ArrayList<TestAssertions.AssertionUsingTypeAndLabel>();
  private Integer invocations;
  private List<Case> cases = new ArrayList<Case>();
  private String uiSource;
  private List<TestVariables> testVariables;
  private List<ReusableConfig> configs;
  private String setupExpression;
  private String teardownExpression;
  private String trexUserType;
  private String trexClientMode;

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("expression", expression).add("expected", expected).toString();
  }

  // Zero-based. An index outside the cases list throws IndexOutOfBoundsException from List.get.
  public Case getCase(int caseNumber) {
    return cases.get(caseNumber);
  }

  // Two-level zero-based lookup. Example: getStep(1, 0) returns the first step of the second case.
  public Step getStep(int caseNumber, int stepNumber) {
    return cases.get(caseNumber).getSteps().get(stepNumber);
  }

  @XmlElement(name = "case")
  public List<Case> getCases() {
    return cases;
  }

  public void setCases(List<Case> cases) {
    this.cases = cases;
  }

  @XmlElement
  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  @XmlElement
  public String getBindings() {
    return bindings;
  }

  public void setBindings(String bindings) {
    this.bindings = bindings;
  }

  // Not initialised, so this returns null when the document has no rule element.
  @XmlElement
  public List<FreeformRule> getRule() {
    return rule;
  }

  public void setRule(List<FreeformRule> rule) {
    this.rule = rule;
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
    return assertion;
  }

  public void setAssertions(List<TestAssertions.Assertion> assertion) {
    this.assertion = assertion;
  }

  @XmlElement(name = "initialAssertion")
  public List<TestAssertions.Assertion> getInitialAssertions() {
    return initialAssertions;
  }

  public void setInitialAssertions(List<TestAssertions.Assertion> initialAssertions) {
    this.initialAssertions = initialAssertions;
  }

  @XmlElement(name = "assertionUsingTypeAndLabel")
  public List<TestAssertions.AssertionUsingTypeAndLabel> getAssertionUsingTypeAndLabels() {
    return assertionUsingTypeAndLabel;
  }

  public void setAssertionUsingTypeAndLabels(List<TestAssertions.AssertionUsingTypeAndLabel> assertionUsingTypeAndLabel) {
    this.assertionUsingTypeAndLabel = assertionUsingTypeAndLabel;
  }

  @XmlElement
  public Integer getInvocations() {
    return invocations;
  }

  public void setInvocations(Integer invocations) {
    this.invocations = invocations;
  }
  
  // The only attribute on the root element. Everything else is a child element.
  @XmlAttribute
  public String getUiSource() {
    return uiSource;
  }

  public void setUiSource(String uiSource) {
    this.uiSource = uiSource;
  }

  // There is no initial list, so this returns null when no testVariables element is present, and
  // callers must check for that.
  @XmlElement(nillable = true)
  public List<TestVariables> getTestVariables() {
    return testVariables;
  }

  public void setTestVariables(List<TestVariables> testVariables) {
    this.testVariables = testVariables;
  }

  // Each reusableConfig element becomes one ReusableConfig. With none, the list stays null.
  @XmlElement(name = "reusableConfig")
  public List<ReusableConfig> getConfigs() {
    return configs;
  }

  public void setConfigs(List<ReusableConfig> configs) {
    this.configs = configs;
  }

  // Runs before the main expression in the document's element order, and teardownExpression
  // follows the cases.
  @XmlElement(name = "setupExpression")
  public String getSetupExpression() {
    return setupExpression;
  }

  public void setSetupExpression(String setupExpression) {
    this.setupExpression = setupExpression;
  }

  @XmlElement(name = "teardownExpression")
  public String getTeardownExpression() {
    return teardownExpression;
  }

  public void setTeardownExpression(String teardownExpression) {
    this.teardownExpression = teardownExpression;
  }

  @XmlElement(name = "trexUserType")
  public String getTrexUserType() {
    return trexUserType;
  }

  public void setTrexUserType(String trexUserType) {
    this.trexUserType = trexUserType;
  }

  @XmlElement(name = "trexClientMode")
  public String getTrexClientMode() {
    return trexClientMode;
  }

  public void setTrexClientMode(String trexClientMode) {
    this.trexClientMode = trexClientMode;
  }

}
