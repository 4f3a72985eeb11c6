/*
 * Serves UI state and dependency graphs from the stateful store first. When that call throws
 * anything, it logs the cause and repeats the same call against the stateless store. One shared
 * instance holds both store singletons, and the four get/set methods follow the same pattern: try
 * stateful, catch Throwable, fall back to stateless. handleException picks the log level from the
 * failure type. clearState touches only the stateful store and swallows only the not-supported
 * exception, so any other failure reaches the caller.
 */
package com.torneno.sail;

import com.torneno.cache.sail.CacheFullException;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.signal.Signal;

import org.apache.log4j.Logger;

/**
 * {@link StatefulUiState} with failover to {@link StatelessUiState}.
 * 
 */
public class StatefulUiStateWithStatelessFailover extends AbstractUiState implements CachedUiState {

  private static final Logger LOG = Logger.getLogger(StatefulUiStateWithStatelessFailover.class);

  /**
   * Both delegates are fetched from their singletons when INSTANCE is constructed, so every caller
   * shares the same pair.
   */
  private StatefulUiState stateful = StatefulUiState.getInstance();
  private StatelessUiState stateless = StatelessUiState.getInstance();

  private static final StatefulUiStateWithStatelessFailover INSTANCE = new StatefulUiStateWithStatelessFailover();

  private StatefulUiStateWithStatelessFailover() {
  }

  public static StatefulUiStateWithStatelessFailover getInstance() {
    return INSTANCE;
  }

  /**
   * Only logs and never rethrows, so callers always go on to the stateless store. A full cache
   * logs as an error and a context that is not a stateful token as a warning. Unsupported stateful
   * handling logs only at debug, and its message is built only when debug is on. Anything else
   * logs as an error with its stack trace.
   */
  private void handleException(String messagePrefix, Throwable t) {
    StringBuilder message = new StringBuilder(messagePrefix);
    if (t instanceof CacheFullException) {
      message.append(": Stateful cache full");
      LOG.error(message.toString());
    } else if (t instanceof NotContextPlaceholderException) {
      message.append(": Incoming context was not a stateful token");
      LOG.warn(message.toString());
    } else if (t instanceof StatefulUiState.StatefulNotSupportedException) {
      if (LOG.isDebugEnabled()) {
        message.append(": ").append(t.getMessage());
        LOG.debug(message.toString());
      }
    } else {
      LOG.error(message.toString(), t);
    }
  }

  @Override
  public AppianBindings getState(UiSource uiSource, String encryptedContext) {
    AppianBindings bindings = null;

    // Catching Throwable sends errors as well as exceptions to the stateless store. If the
    // stateless call also throws, that exception propagates and the first one survives only in the
    // log.
    try {
      bindings = stateful.getState(uiSource, encryptedContext);
    } catch (Throwable t) {
      handleException("Unable to get Stateful UI State...reverting to Stateless", t);
      bindings = stateless.getState(uiSource, encryptedContext);
    }

    return bindings;
  }

  @Override
  public String setState(UiSource uiSource, String encryptedContext, AppianBindings state) {
    String context = null;

    try {
      context = stateful.setState(uiSource, encryptedContext, state);
    } catch (Throwable t) {
      handleException("Unable to set Stateful UI State...reverting to Stateless", t);
      context = stateless.setState(uiSource, encryptedContext, state);
    }

    return context;
  }

  @Override
  public Signal getDependencyGraph(UiSource uiSource, String encryptedContext) {
    Signal graph = null;
    try {
      graph = stateful.getDependencyGraph(uiSource, encryptedContext);
    } catch (Throwable t) {
      handleException("Unable to set Stateful UI dependency graph...reverting to Stateless", t);
      graph = stateless.getDependencyGraph(uiSource, encryptedContext);
    }
    return graph;
  }

  @Override
  public void setDependencyGraph(UiSource uiSource, String encryptedContext, Signal dependencyGraph) {
    try {
      stateful.setDependencyGraph(uiSource, encryptedContext, dependencyGraph);
    } catch (Throwable t) {
      handleException("Unable to set Stateful UI dependency graph...reverting to Stateless", t);
      stateless.setDependencyGraph(uiSource, encryptedContext, dependencyGraph);
    }
  }

  @Override
  public void clearState(UiSource uiSource, String encryptedContext) {
    // Unlike the other methods there is no stateless fallback. Any failure other than
    // StatefulNotSupportedException reaches the caller.
    try {
      stateful.clearState(uiSource, encryptedContext);
    } catch (StatefulUiState.StatefulNotSupportedException e) {
      /* Intentionally ignore */
    }
  }

}
