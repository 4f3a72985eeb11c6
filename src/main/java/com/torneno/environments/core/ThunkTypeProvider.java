package com.torneno.environments.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.PortableDatatype;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * Holds the designer types a client received, by id and by qualified name, and makes each one a
 * type of the engine only when the engine first asks for it. Set it as the engine's type provider
 * (Type.setTypeProvider) so that Type.getType finds these types.
 */
public class ThunkTypeProvider implements Type.TypeProvider {
  private final Map<Long, PortableDatatype> datatypesById = new ConcurrentHashMap<>();
  private final Map<QName, PortableDatatype> datatypesByName = new ConcurrentHashMap<>();

  /**
   * Adds to the types already held; a type with the id or name of an earlier one replaces it here,
   * but not in the engine once the engine has made the earlier one.
   */
  public void addDatatypes(List<PortableDatatype> datatypes) {
    for (PortableDatatype datatype : datatypes) {
      datatypesById.put(datatype.getId(), datatype);
      datatypesByName.put(datatype.getQualifiedName(), datatype);
    }
  }

  @Override
  public Type<?> getType(Long id) {
    return toType(datatypesById.get(id));
  }

  @Override
  public Type<?> getType(QName qname) {
    return toType(datatypesByName.get(qname));
  }

  private static Type<?> toType(PortableDatatype datatype) {
    return datatype == null ? null
        : Type.registerRecordType(datatype.getId(), datatype.getQualifiedName(), datatype.getFieldNames());
  }
}
