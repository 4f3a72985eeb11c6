// Stand-in for the platform's class: looks up the data types by their qualified names.
package com.torneno.type;

import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.type.cdt.SailTestCase;
import com.torneno.type.cdt.SailTestConfig;
import com.torneno.type.cdt.SailTestStep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Holds the SAIL test types, numbered from {@link #FIRST_ID} in the order listed.
 */
public class ExtendedDataTypeProvider {
  private static final long FIRST_ID = 1000L;

  private final Map<QName, DataType> types = new HashMap<>();

  public ExtendedDataTypeProvider() {
    for (QName qualifiedName : List.of(SailTestConfig.QNAME, SailTestCase.QNAME, SailTestStep.QNAME,
        SailTestUpdateConstants.QNAME)) {
      types.put(qualifiedName, new DataType(FIRST_ID + types.size()));
    }
  }

  /**
   * Returns null for a name that is not known.
   */
  public DataType getTypeByQualifiedName(QName qualifiedName) {
    return types.get(qualifiedName);
  }
}
