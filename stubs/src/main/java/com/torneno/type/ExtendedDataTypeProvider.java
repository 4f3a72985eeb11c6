// Stand-in for the platform's class: looks up the data types by their qualified names.
package com.torneno.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.type.cdt.SailTestCase;
import com.torneno.type.cdt.SailTestConfig;
import com.torneno.type.cdt.SailTestStep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Holds the SAIL test types, with the ids the engine's type registry gives them.
 */
public class ExtendedDataTypeProvider {
  private final Map<QName, DataType> types = new HashMap<>();

  public ExtendedDataTypeProvider() {
    for (QName qualifiedName : List.of(SailTestConfig.QNAME, SailTestCase.QNAME, SailTestStep.QNAME,
        SailTestUpdateConstants.QNAME)) {
      types.put(qualifiedName, new DataType(Type.getType(qualifiedName).getTypeId()));
    }
  }

  /**
   * Returns null for a name that is not known.
   */
  public DataType getTypeByQualifiedName(QName qualifiedName) {
    return types.get(qualifiedName);
  }
}
