// Stand-in for the platform's class: the name of the I18NInfo record type.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class I18NInfoConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "I18NInfo");

  private I18NInfoConstants() {
  }
}
