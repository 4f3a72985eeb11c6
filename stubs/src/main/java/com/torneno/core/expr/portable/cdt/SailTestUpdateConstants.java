// Stand-in for the platform's class: the names of the SailTestUpdate data type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class SailTestUpdateConstants {
  public static final String NAMESPACE = "urn:com:torneno:types:sail:test";
  public static final QName QNAME = new QName(NAMESPACE, "SailTestUpdate");

  private SailTestUpdateConstants() {
  }
}
