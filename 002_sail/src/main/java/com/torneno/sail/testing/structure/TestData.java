package com.torneno.sail.testing.structure;

import com.torneno.sail.testing.structure.TestAssertions.Assertion;
import com.torneno.suiteapi.rules.FreeformRule;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a test file. The propOrder names follow the getters, so the field assertion appears as
 * "assertions".
 */
@XmlRootElement
@XmlType(propOrder={"setupExpression", "expression", "expected", "assertions", "cases", "bindings", "rule", "invocations", "uiSource", "testVariables", "configs"})
public class TestData {    
  private String expression;
  private String bindings;
  private List<FreeformRule> rule;
  private Expected expected;  
  // The JAXB property is named from getAssertions/setAssertions, not from this field.
  private List<Assertion> assertion = new ArrayList<Assertion>();
  
  private Integer invocations;
  private List<Case> cases = new ArrayList<Case>();
  private String uiSource;
  
  // Unlike cases and assertion, these fields start null. They stay null unless set, or unless
  // their elements appear in the XML.
  private List<TestVariables> testVariables;
  private List<ReusableConfig> configs;
  private String setupExpression;
  
  public TestData() {
    
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("expression", expression).add("expected", expected).toString();
  }
  
  // The index is zero-based. An out-of-range caseNumber throws IndexOutOfBoundsException.
  public Case getCase(int caseNumber) {
    return cases.get(caseNumber);
  }

  // Both numbers are zero-based. If the entry found is not a Step, the cast throws
  // ClassCastException.
  public Step getStep(int caseNumber, int stepNumber) {
    return (Step) cases.get(caseNumber).getSteps().get(stepNumber);
  }
  // Each case element maps to one entry, in document order.
  @XmlElement(name="case")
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
  @XmlElement(name="assertion")
  public List<Assertion> getAssertions() {
    return assertion;
  }
  public void setAssertions(List<Assertion> assertions) {
    this.assertion = assertions;
  }
  @XmlElement
  public Integer getInvocations() {
    return invocations;
  }
  public void setInvocations(Integer invocations) {
    this.invocations = invocations;
  }

  @XmlAttribute
  public String getUiSource() {
    return uiSource;
  }
  public void setUiSource(String uiSource) {
    this.uiSource = uiSource;
  }

  @XmlElement(nillable=true,required=false)
  public List<TestVariables> getTestVariables() {
    return testVariables;
  }
  public void setTestVariables(List<TestVariables> testVariables) {
    this.testVariables = testVariables;
  }

  @XmlElement(name="reusableConfig")
  public List<ReusableConfig> getConfigs() {
    return configs;
  }
  public void setConfigs(List<ReusableConfig> configs) {
    this.configs = configs;
  }
  @XmlElement(name="setupExpression")  
  public String getSetupExpression() {
    return setupExpression;
  }
  public void setSetupExpression(String setupExpression) {
    this.setupExpression = setupExpression;
  }
}
