/*
 * Keeps UI state inside the context string itself: setState encrypts the bindings into the
 * returned string, and getState decrypts them from the incoming one. Each of these runs inside a
 * FeatureContext begin/end pair tagged with the source's encryption salt. Dependency graphs are
 * not stored: the getter returns null and the setter does nothing. The shared instance has a null
 * salt, while an instance bound to a source carries the salt passed to its constructor for
 * retrieveBindings.
 */
package com.torneno.sail;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.signal.Signal;
import com.torneno.tempo.util.FeatureContext;

/**
 * Stateless {@link UiStateSerializer} implementation.
 */
public class StatelessUiState extends AbstractUiState {

  private static final StatelessUiState INSTANCE = new StatelessUiState();

  /**
   * The salt the contracts interface decrypts contexts with; null takes the bound source's own.
   */
  private final String encryptionSalt;

  private StatelessUiState() {
    this.encryptionSalt = null;
  }

  /**
   * A state bound to the given source, for use through the contracts interface.
   */
  public StatelessUiState(UiSource uiSource, String encryptionSalt) {
    super(uiSource);
    this.encryptionSalt = encryptionSalt;
  }

  public static StatelessUiState getInstance() {
    return INSTANCE;
  }

  @Override
  public AppianBindings getState(UiSource uiSource, String encryptedContext) {
    // endMethod sits in finally so the feature context is closed even when decryption throws.
    FeatureContext.beginMethod(StatelessUiState.class, "getState", uiSource.getEncryptionSalt());
    try {
      return toDecryptedBindings(uiSource, encryptedContext);
    } finally {
      FeatureContext.endMethod();
    }
  }

  @Override
  public String setState(UiSource uiSource, String encryptedContext, AppianBindings state) {
    FeatureContext.beginMethod(StatelessUiState.class, "setState", uiSource.getEncryptionSalt());
    try {
      // Reports to the monitoring data that this state was saved without the stateful store.
      SailXrayLoggingData.notifyStateStateful(false);
      return encryptBindingsAsString(uiSource, state);
    } finally {
      FeatureContext.endMethod();
    }
  }

  @Override
  public Signal getDependencyGraph(UiSource uiSource, String contextAsString) {
    // Callers always get null here, so no previously built graph is available from this store.
    return null; // no-op
  }

  @Override
  public void setDependencyGraph(UiSource uiSource, String contextAsString, Signal dependencyGraph) {
    // no-op
  }

  @Override
  public AppianBindings retrieveBindings(ContextContainer contextContainer) {
    // With a null salt the superclass decides how bindings are read. Otherwise the container's
    // context value is decrypted with the salt given at construction.
    return encryptionSalt == null
        ? super.retrieveBindings(contextContainer)
        : toDecryptedBindings(encryptionSalt, contextContainer.getContextValue());
  }

}
