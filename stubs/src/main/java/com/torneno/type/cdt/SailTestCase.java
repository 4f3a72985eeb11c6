// Stand-in for the platform's class: the SailTestCase data type, built from and back to a TypedValue.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Its typed value holds the fields in the order description, muted, steps (an Object[] of the
 * steps' field arrays).
 */
public class SailTestCase {
  public static final QName QNAME = new QName(SailTestUpdateConstants.NAMESPACE, "SailTestCase");

  private final ExtendedDataTypeProvider typeProvider;
  private String description;
  private Boolean muted;
  private List<SailTestStep> steps;

  public SailTestCase(ExtendedDataTypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  public SailTestCase(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    this((Object[]) typedValue.getValue(), typeProvider);
  }

  SailTestCase(Object[] fields, ExtendedDataTypeProvider typeProvider) {
    this(typeProvider);
    description = (String) fields[0];
    muted = (Boolean) fields[1];
    steps = fields[2] == null ? null : Arrays.stream((Object[]) fields[2])
        .map(step -> new SailTestStep((Object[]) step, typeProvider))
        .collect(Collectors.toList());
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean isMuted() {
    return muted;
  }

  public void setMuted(Boolean muted) {
    this.muted = muted;
  }

  public List<SailTestStep> getSteps() {
    return steps;
  }

  public void setSteps(List<SailTestStep> steps) {
    this.steps = steps;
  }

  Object[] fields() {
    return new Object[] {description, muted, steps == null ? null : steps.stream().map(SailTestStep::fields).toArray()};
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeProvider.getTypeByQualifiedName(QNAME).getId(), fields());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SailTestCase && Arrays.deepEquals(fields(), ((SailTestCase) o).fields());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(fields());
  }
}
