// Stand-in for the platform's class: the name of the SaveRequest record type.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class SaveRequestConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "SaveRequest");

  private SaveRequestConstants() {
  }
}
