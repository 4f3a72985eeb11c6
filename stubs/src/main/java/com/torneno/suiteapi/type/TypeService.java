// Stand-in for the platform's class: the server's type service, over the engine's type registry.
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public class TypeService {
  public Datatype getTypeByQualifiedName(QName qualifiedName) {
    return new Datatype(Type.getType(qualifiedName));
  }

  /** The type of that id, or null. */
  public Datatype getType(Long id) {
    Type<?> type = Type.getType(id);
    return type == null ? null : new Datatype(type);
  }
}
