/*
 * Keeps UI bindings in the client payload instead of in server storage. setState serializes the
 * bindings and Base64-encodes them into a stateless context container. retrieveBindings reverses
 * this: it takes the container's string, converts it to UTF-8 bytes, Base64-decodes them and
 * deserializes the result. No cache keys are used and undo/redo is unsupported, so state comes
 * back only through the container string that setState produced.
 */
package com.torneno.sail.portable;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.sail.ContextContainer;
import com.torneno.sail.ContextType;
import com.torneno.sail.RetrievedBindingsContainer;
import com.torneno.sail.contracts.UiStateSerializer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PortableUiStateSerializer implements UiStateSerializer {
  
  @Override
  public final AppianBindings getBindingsFromSerializedState(Object undoRedoResult, String serializedCacheKey, boolean isStatefulRequest) {
    // Only byte arrays are accepted, and the cache key and stateful flag are ignored. Any other
    // non-null type throws IllegalArgumentException.
    if (undoRedoResult instanceof byte[]) {
      // The bytes hold Base64 text, so they must be decoded before deserialization.
      final byte[] decodedBindings = Base64.getDecoder().decode((byte[]) undoRedoResult);
      return AppianBindings.deserialize(decodedBindings);
    }
    throw new IllegalArgumentException("PortableUiStateSerializer can only create bindings from serialized byte[]. Received: "+ undoRedoResult.getClass());
  }

  @Override
  public final AppianBindings retrieveBindings(final ContextContainer contextContainer) {
    // The serialized bytes are not needed here, so retention is turned off.
    final RetrievedBindingsContainer rbc = retrieveBindingsContainer(contextContainer, false);
    return rbc.getAppianBindings();
  }

  @Override
  public RetrievedBindingsContainer retrieveBindingsContainer(
      ContextContainer contextContainer, boolean retainSerializedBindings) {
    final String state = contextContainer.getContextValue();
    // Base64 text is pure ASCII, so UTF-8 encoding gives back exactly the encoded bytes that the
    // decoder expects.
    final byte[] stateBytes = state.getBytes(StandardCharsets.UTF_8);
    final AppianBindings bindingsFromSerializedState = getBindingsFromSerializedState(stateBytes, null, false);
    // When retention is requested, the container keeps the still-encoded bytes, not the decoded
    // ones.
    return new RetrievedBindingsContainer(bindingsFromSerializedState, retainSerializedBindings ? stateBytes : null);
  }

  @Override
  public ContextContainer setState(AppianBindings bindings) {
    final byte[] serializedBindings = AppianBindings.serialize(bindings);
    final String base64SerializedBindings = Base64.getEncoder().encodeToString(serializedBindings);
    // STATELESS marks that the whole state travels inside the container value itself.
    return ContextContainer.of(ContextType.STATELESS, base64SerializedBindings);
  }

  @Override
  public String initCacheKey() {
    // We aren't using caching in portable sail, so
    // we just pass a null key.
    return null;
  }

  @Override
  public byte[] serializeBindingsForUndoRedo(AppianBindings bindings) {
    // We don't support undo redo in portable sail.
    throw new UnsupportedOperationException("Undo-redo not supported in portable sail");
  }
}
