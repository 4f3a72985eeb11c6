// Stand-in for the platform's class: a looked-up object does not exist or may not be seen.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ObjectNotFoundException extends AppianException {
  /**
   * The callers also pass the id among the arguments, so the message names it.
   */
  public ObjectNotFoundException(Object objectId, ErrorCode errorCode, Object... errorArgs) {
    super(errorCode, errorArgs);
  }
}
