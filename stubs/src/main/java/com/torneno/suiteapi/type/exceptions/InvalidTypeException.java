// Stand-in for the platform's class: a value names a data type that cannot be used there.
package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

public class InvalidTypeException extends AppianRuntimeException {
  public InvalidTypeException(String typeName) {
    super("Invalid type: " + typeName, null);
  }
}
