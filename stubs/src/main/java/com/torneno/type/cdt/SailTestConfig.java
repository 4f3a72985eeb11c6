// Stand-in for the platform's class: the SailTestConfig data type, built from and back to a TypedValue.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Its typed value holds the fields in the order initialExpression, expectedExpression,
 * setupExpression, teardownExpression, initialAssertions (a String[]), cases (an Object[] of the
 * cases' field arrays).
 */
public class SailTestConfig {
  public static final QName QNAME = new QName(SailTestUpdateConstants.NAMESPACE, "SailTestConfig");

  private final ExtendedDataTypeProvider typeProvider;
  private String initialExpression;
  private String expectedExpression;
  private String setupExpression;
  private String teardownExpression;
  private List<String> initialAssertions;
  private List<SailTestCase> cases;

  public SailTestConfig(ExtendedDataTypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  public SailTestConfig(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    this(typeProvider);
    Object[] fields = (Object[]) typedValue.getValue();
    initialExpression = (String) fields[0];
    expectedExpression = (String) fields[1];
    setupExpression = (String) fields[2];
    teardownExpression = (String) fields[3];
    initialAssertions = fields[4] == null ? null : Arrays.asList((String[]) fields[4]);
    cases = fields[5] == null ? null : Arrays.stream((Object[]) fields[5])
        .map(testCase -> new SailTestCase((Object[]) testCase, typeProvider))
        .collect(Collectors.toList());
  }

  public String getInitialExpression() {
    return initialExpression;
  }

  public void setInitialExpression(String initialExpression) {
    this.initialExpression = initialExpression;
  }

  public String getExpectedExpression() {
    return expectedExpression;
  }

  public void setExpectedExpression(String expectedExpression) {
    this.expectedExpression = expectedExpression;
  }

  public String getSetupExpression() {
    return setupExpression;
  }

  public void setSetupExpression(String setupExpression) {
    this.setupExpression = setupExpression;
  }

  public String getTeardownExpression() {
    return teardownExpression;
  }

  public void setTeardownExpression(String teardownExpression) {
    this.teardownExpression = teardownExpression;
  }

  public List<String> getInitialAssertions() {
    return initialAssertions;
  }

  public void setInitialAssertions(List<String> initialAssertions) {
    this.initialAssertions = initialAssertions;
  }

  public List<SailTestCase> getCases() {
    return cases;
  }

  public void setCases(List<SailTestCase> cases) {
    this.cases = cases;
  }

  private Object[] fields() {
    return new Object[] {initialExpression, expectedExpression, setupExpression, teardownExpression,
        initialAssertions == null ? null : initialAssertions.toArray(new String[0]),
        cases == null ? null : cases.stream().map(SailTestCase::fields).toArray()};
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeProvider.getTypeByQualifiedName(QNAME).getId(), fields());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SailTestConfig && Arrays.deepEquals(fields(), ((SailTestConfig) o).fields());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(fields());
  }
}
