// Stand-in for the platform's class: the SailTestUpdate data type, built from and back to a TypedValue.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Arrays;

/**
 * Its typed value holds the fields in the order componentLabel, valueExpression.
 */
public class SailTestUpdate {
  private final ExtendedDataTypeProvider typeProvider;
  private String componentLabel;
  private String valueExpression;

  public SailTestUpdate(ExtendedDataTypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  public SailTestUpdate(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    this(typeProvider);
    Object[] fields = (Object[]) typedValue.getValue();
    componentLabel = (String) fields[0];
    valueExpression = (String) fields[1];
  }

  public String getComponentLabel() {
    return componentLabel;
  }

  public void setComponentLabel(String componentLabel) {
    this.componentLabel = componentLabel;
  }

  public String getValueExpression() {
    return valueExpression;
  }

  public void setValueExpression(String valueExpression) {
    this.valueExpression = valueExpression;
  }

  Object[] fields() {
    return new Object[] {componentLabel, valueExpression};
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeProvider.getTypeByQualifiedName(SailTestUpdateConstants.QNAME).getId(), fields());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SailTestUpdate && Arrays.deepEquals(fields(), ((SailTestUpdate) o).fields());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(fields());
  }
}
