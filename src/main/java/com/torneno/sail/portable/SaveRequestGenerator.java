/*
 * Builds a SaveRequest from one save payload record. It takes the first encrypted saveInto target
 * and reads optional foreign attributes: the async flag always, and for offline forms the
 * user-edit and batch-end flags. It reports the async flag to the logger and devariants the
 * submitted value. When attributes are absent, the flags default to not async, user edited and not
 * a batch end.
 */
package com.torneno.sail.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.contracts.SailXrayLogger;

import java.util.List;

/**
 * Class responsible for creating SAIL save requests from Sail payloads and determining if the save request was from a
 * user edit or not.
 */
public final class SaveRequestGenerator {

  private static final String IS_BATCH_END_FOREIGN_ATTRIBUTE = "isBatchEnd";
  private static final String ASYNC_REQUEST = "isAsyncRequest";
  private static final String TRUE_STRING = "true";
  /**
   * Foreign attribute key that names the action behind a save; its value is checked against the
   * list of non-user-edit actions.
   */
  public static final String ACTION = "action";

  private SaveRequestGenerator() {
    // NO OP
  }

  public static SaveRequest generateSaveRequest(final Record fromRequest, AppianScriptContext prefixVariables, SailXrayLogger sailXrayLogger, List<String> nonUserEditActions, boolean isOfflineForm) {
    final String[] saveInto = (String[]) fromRequest.get("saveInto");
    // Only the first saveInto entry is used, so the array must contain at least one element.
    final String encryptedSaveInto = saveInto[0];

    final Record attributes = (Record) fromRequest.get("@attributes");
    // Both the attributes record and its @anyAttribute dictionary are optional; a null at either
    // step leaves every later lookup null.
    final Dictionary foreignAttributes = (attributes == null) ? null : (Dictionary) attributes.get("@anyAttribute");
    final String isAsyncRequestString = (foreignAttributes == null) ? null : (String) foreignAttributes.getAtKey(ASYNC_REQUEST);
    // Only the exact string "true" counts, so "TRUE", a missing key or null all give false.
    final boolean isAsyncRequest = TRUE_STRING.equals(isAsyncRequestString);

    // For offline forms, the foreign attributes determine whether the save was a user edit and whether it ends a batch.
    boolean isUserEdited = true;
    String isBatchEndString = null;
    // Outside offline forms the attributes are not consulted here, so the save counts as a user
    // edit that does not end a batch.
    if (foreignAttributes != null && isOfflineForm) {
      isUserEdited = isUserEditedSaveRequest(foreignAttributes, nonUserEditActions);
      isBatchEndString = (String) foreignAttributes.getAtKey(IS_BATCH_END_FOREIGN_ATTRIBUTE);
    }
    boolean isBatchEnd = TRUE_STRING.equals(isBatchEndString);

    // Reported on every call, offline or not, before the value is read.
    sailXrayLogger.notifyIsAsyncRequest(isAsyncRequest);

    Value value = fromRequest.getValue("value");
    value = Devariant.devariant(value, true);
    return SaveRequest.createSaveRequest(encryptedSaveInto, value, prefixVariables, fromRequest, isBatchEnd, isUserEdited);
  }

  private static boolean isUserEditedSaveRequest(Dictionary foreignAttributes, List<String> nonUserEditActions) {
    // A save without an action key counts as a user edit. For example, an action "refresh" that
    // appears in nonUserEditActions gives false, while an action missing from the list gives true.
    if (foreignAttributes.containsKey(ACTION)) {
      String actionName = (String) foreignAttributes.getAtKey(ACTION);
      return !nonUserEditActions.contains(actionName);
    }
    return true;
  }
}
