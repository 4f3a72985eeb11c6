// Stand-in for the platform's class: a designer's data type as a client receives it: its id, qualified name and fields.
package com.torneno.core.type;

import javax.xml.namespace.QName;

public class PortableDatatype {
  private final Long id;
  private final QName qualifiedName;
  private final String[] fieldNames;

  public PortableDatatype(Long id, QName qualifiedName, String[] fieldNames) {
    this.id = id;
    this.qualifiedName = qualifiedName;
    this.fieldNames = fieldNames.clone();
  }

  public Long getId() {
    return id;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }

  public String[] getFieldNames() {
    return fieldNames.clone();
  }
}
