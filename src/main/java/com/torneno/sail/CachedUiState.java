package com.torneno.sail;

/**
 * Interface for managing cached state for component. Allows UiSource to manage state cleanup.
 */
public interface CachedUiState {
  /**
   * Clear a component's cached state using the provided context.
   * @param uiSource The UI source of the component.
   * @param encryptedContext The cache key of the component.
   */
  void clearState(final UiSource uiSource, final String encryptedContext);
}
