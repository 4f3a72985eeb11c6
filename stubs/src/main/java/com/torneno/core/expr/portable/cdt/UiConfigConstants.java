// Stand-in for the platform's class: the name of the UiConfig record type.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class UiConfigConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "UiConfig");

  private UiConfigConstants() {
  }
}
