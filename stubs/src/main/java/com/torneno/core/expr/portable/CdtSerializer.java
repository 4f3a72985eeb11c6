// Stand-in for the platform's class: reads data types from their serialized form.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.type.PortableDatatype;

import java.util.Arrays;
import java.util.stream.Stream;

public final class CdtSerializer {
  private CdtSerializer() {
  }

  /**
   * One data type per map: its {@code id}, its {@code name} as {@code {namespace}Name} and the
   * names of its {@code fields} (none when absent).
   */
  public static Stream<PortableDatatype> deserializeDatatypesFromValue(Value<ImmutableDictionary[]> datatypes) {
    return Arrays.stream(datatypes.getValue()).map(datatype -> {
      Value<?> fields = datatype.get("fields");
      return new PortableDatatype(datatype.get("id").longValue(),
          Type.getQualifiedName(datatype.get("name").toString()),
          Value.isNull(fields) ? new String[0] : Type.LIST_OF_STRING.cast(fields, null).getValue());
    });
  }
}
