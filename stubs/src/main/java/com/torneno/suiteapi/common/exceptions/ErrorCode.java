// Stand-in for the platform's class: the codes that name what went wrong in an error.
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
  EE_SYNTAX_ERROR,
  EE_INVALID_VARIABLE,
  EXPRESSION_ERROR,
  INLINE_FILE_UPLOAD_SAVE_NOT_SUPPORTED,
  RECORD_MAP_INDEX_INVALID_FIELD,
  RECORD_MAP_INDEX_INVALID_RELATIONSHIP,
  RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES,
  TRANSACTIONAL_REACTION_BEGIN_FAILED,
  TRANSACTIONAL_REACTION_COMMIT_FAILED,
  TRANSACTIONAL_REACTION_ROLLBACK_FAILED,
  UI_SERVICE_CANNOT_CREATE_CONTEXT,
  UI_SERVICE_CANNOT_INTERPRET_CONTEXT;

  /**
   * The message of an error with this code: the code's name, then its arguments, e.g.
   * {@code UI_SERVICE_CANNOT_INTERPRET_CONTEXT: Decryption}.
   */
  String message(Object[] args) {
    if (args == null || args.length == 0) {
      return name();
    }
    StringBuilder sb = new StringBuilder(name()).append(':');
    for (Object arg : args) {
      sb.append(' ').append(arg);
    }
    return sb.toString();
  }
}
