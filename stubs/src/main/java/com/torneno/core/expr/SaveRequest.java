// Stand-in for the platform's class: a client's request to save a value into a save target.
package com.torneno.core.expr;

import com.torneno.core.data.Record;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.NamedTypedValue;

public class SaveRequest {
  private final String trapId;
  private final Id assignId;
  private final Value<?> assignValue;
  private final Record fullSave;
  private final boolean batchEnd;
  private boolean handled;

  private SaveRequest(String trapId, Id assignId, Value<?> assignValue, Record fullSave, boolean batchEnd) {
    this.trapId = trapId;
    this.assignId = assignId;
    this.assignValue = assignValue;
    this.fullSave = fullSave;
    this.batchEnd = batchEnd;
  }

  public static SaveRequest createSaveRequest(String saveInto, Value<?> value, AppianScriptContext context) {
    return createSaveRequest(saveInto, value, context, null, false, true);
  }

  /** Reads the encrypted saveInto with the salt of {@link #saltOf}; the stand-in does not keep whether the user edited it. */
  public static SaveRequest createSaveRequest(String saveInto, Value<?> value, AppianScriptContext context,
      Record fullSave, boolean batchEnd, boolean userEdited) {
    return create(saveInto, value, saltOf(context), fullSave, batchEnd);
  }

  /**
   * The salt saveIntos are encrypted with: the context's parse context (the source's encryption
   * salt, which the validation life cycle reads them with), else its save encryption salt.
   */
  public static String saltOf(AppianScriptContext context) {
    return context.getParseContext() != null ? context.getParseContext() : context.getSaveEncryptionSalt();
  }

  /**
   * A client's save of a component's saveInto: the decrypted saveInto, the eval path of the
   * saveInto, is the trap id, and the assign id is that path in the parse domain, so the save is
   * applied by the save evaluation, not as a programmatic save.
   */
  private static SaveRequest create(String saveInto, Value<?> value, String salt, Record fullSave, boolean batchEnd) {
    String trapId = SaveEncryption.prepareSaveForServer(saveInto, salt);
    return new SaveRequest(trapId, new Id(Domain.PARSE, trapId), value, fullSave, batchEnd);
  }

  /** A save request from the server's save request record, its target read with the parse context. */
  public static SaveRequest generateSaveRequest(com.torneno.type.cdt.SaveRequest request, String parseContext) {
    return create(request.getSaveInto(), request.getValue(), parseContext, request.getRecord(), false);
  }

  /** A save request from an update named by its save target, read with the parse context. */
  public static SaveRequest generateSaveRequest(NamedTypedValue update, String parseContext) {
    return create(update.getName(), API.typedValueToValue(update.getValue()), parseContext, null, false);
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
