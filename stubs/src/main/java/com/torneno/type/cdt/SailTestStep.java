// Stand-in for the platform's class: the SailTestStep data type, built from and back to a TypedValue.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Its typed value holds the fields in the order description, update (a typed value of any type),
 * assertions (a String[]).
 */
public class SailTestStep {
  public static final QName QNAME = new QName(SailTestUpdateConstants.NAMESPACE, "SailTestStep");

  private final ExtendedDataTypeProvider typeProvider;
  private String description;
  private TypedValue update;
  private List<String> assertions;

  public SailTestStep(ExtendedDataTypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  public SailTestStep(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    this((Object[]) typedValue.getValue(), typeProvider);
  }

  SailTestStep(Object[] fields, ExtendedDataTypeProvider typeProvider) {
    this(typeProvider);
    description = (String) fields[0];
    update = (TypedValue) fields[1];
    assertions = fields[2] == null ? null : Arrays.asList((String[]) fields[2]);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public TypedValue getUpdate() {
    return update;
  }

  public void setUpdate(TypedValue update) {
    this.update = update;
  }

  public List<String> getAssertions() {
    return assertions;
  }

  public void setAssertions(List<String> assertions) {
    this.assertions = assertions;
  }

  Object[] fields() {
    return new Object[] {description, update, assertions == null ? null : assertions.toArray(new String[0])};
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeProvider.getTypeByQualifiedName(QNAME).getId(), fields());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SailTestStep && Arrays.deepEquals(fields(), ((SailTestStep) o).fields());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(fields());
  }
}
