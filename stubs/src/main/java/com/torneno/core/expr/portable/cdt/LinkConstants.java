// Stand-in for the platform's class: the name of the Link record type.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class LinkConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "Link");

  static {
    Type.registerRecordType(QNAME, "@attributes");
  }

  private LinkConstants() {
  }
}
