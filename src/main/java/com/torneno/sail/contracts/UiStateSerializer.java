package com.torneno.sail.contracts;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.sail.ContextContainer;
import com.torneno.sail.RetrievedBindingsContainer;

public interface UiStateSerializer {

  /**
   * Retrieves the appian bindings from the environment, given the {@link ContextContainer} from the current request
   * @param contextContainer the serialized bindings from the request
   * @param retainSerializedBindings should the raw serialized bindings be returned in the container
   * @return the retrieved bindings container
   */
  default RetrievedBindingsContainer retrieveBindingsContainer(
      final ContextContainer contextContainer,
      final boolean retainSerializedBindings) {
    return null;
  }

  /**
   * Retrieves the appian bindings from the environment, given the {@link ContextContainer} from the current request
   * @param contextContainer the serialized bindings from the request
   * @return the retrieved appian bindings
   */
  AppianBindings retrieveBindings(final ContextContainer contextContainer);

  /**
   * Creates a set of appian bindings from a serialized form of the appian bindings
   * 
   * @param undoRedoResult if this represents an undo/redo of the ui state
   * @param serializedCacheKey the key used to retrieve those bindings
   * @param isStatefulRequest if handling a stateful request
   * @return the deserialized appian bindings
   */
  AppianBindings getBindingsFromSerializedState(Object undoRedoResult, String serializedCacheKey, boolean isStatefulRequest);

  /**
   * Saves the appian bindings in the environment and returns the {@link ContextContainer} to pass to the UI so that it can be
   * retrieved in subsequent requests
   * 
   * @param bindings the appian bindings to store
   * @return the serialized bindings to be given to the UI
   */
  default ContextContainer setState(AppianBindings bindings) {
    return ContextContainer.EMPTY_CONTAINER;
  }

  /**
   * Clears any bindings in the environment by the given serialization key
   *
   * @param serializedCacheKey the serialization key
   */
  default void clearState(String serializedCacheKey) {}

  /**
   * @return the serialization key used to store those bindings
   */
  String initCacheKey();

  /**
   * Retrieves the serialized version of the {@link AppianBindings} so that they can be returned to the UI layer
   * for undo and redo
   * @param bindings the appian bindings
   * @return the serialized bindings
   */
  byte[] serializeBindingsForUndoRedo(AppianBindings bindings);

  /**
   * Remove any references to the bindings in the environment
   * @param serializedCacheKey the key used to store those bindings
   */
  default void remove(String serializedCacheKey) {}
}
