// Stand-in for the platform's class: a client's request to save a value into a save target.
package com.torneno.core.expr;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;

public class SaveRequest {
  private final String trapId;
  private final Id assignId;
  private final Value<?> assignValue;
  private final Record fullSave;
  private final boolean batchEnd;
  private final boolean userEdited;
  private boolean handled;

  private SaveRequest(String trapId, Id assignId, Value<?> assignValue, Record fullSave, boolean batchEnd,
      boolean userEdited) {
    this.trapId = trapId;
    this.assignId = assignId;
    this.assignValue = assignValue;
    this.fullSave = fullSave;
    this.batchEnd = batchEnd;
    this.userEdited = userEdited;
  }

  public static SaveRequest createSaveRequest(String saveInto, Value<?> value, AppianScriptContext context) {
    return createSaveRequest(saveInto, value, context, null, false, true);
  }

  /** Reads the encrypted save target with the context's save encryption salt. */
  public static SaveRequest createSaveRequest(String saveInto, Value<?> value, AppianScriptContext context,
      Record fullSave, boolean batchEnd, boolean userEdited) {
    Id target = Id.parse(SaveEncryption.prepareSaveForServer(saveInto, context.getSaveEncryptionSalt()));
    return new SaveRequest(saveInto, target, value, fullSave, batchEnd, userEdited);
  }

  public String getTrapId() {
    return trapId;
  }

  public boolean doesTrapIdStartWith(String prefix) {
    return trapId.startsWith(prefix);
  }

  public Id getAssignId() {
    return assignId;
  }

  public Value<?> getAssignValue() {
    return assignValue;
  }

  public Record getFullSave() {
    return fullSave;
  }

  /** The client's world state sent with the save, or null. */
  public Record getWorldState() {
    Object worldState = fullSave == null ? null : fullSave.get("worldState");
    return worldState instanceof Record ? (Record) worldState : null;
  }

  public boolean isBatchEnd() {
    return batchEnd;
  }

  public boolean isUserEdited() {
    return userEdited;
  }

  public boolean isHandled() {
    return handled;
  }

  public void markHandled() {
    handled = true;
  }

  @Override
  public String toString() {
    return "SaveRequest[" + assignId + " <- " + assignValue + "]";
  }
}
