/*
 * Keeps UI bindings and dependency graphs in server-side caches and hands the client only an
 * encrypted reference to them. setState serializes the bindings, stores them under a
 * ContextPlaceholder's cache key, and returns the placeholder's token, compressed when that
 * feature is on and then encrypted with the source's salt. getState, clearState and the
 * dependency-graph methods reverse those steps: decrypt, optionally decompress, check the prefix,
 * parse, and then look up or purge the same key. Both caches are static, so every instance shares
 * them, and a token from setState is the only way back to its stored state.
 */
package com.torneno.sail;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheManager;
import com.torneno.cache.sail.StatefulSailCache;
import com.torneno.cache.sail.StatefulSailCacheKey;
import com.torneno.common.io.Compression;
import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.common.web.ThreadLocalRequest;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.signal.Signal;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * A {@link UiStateSerializer} service that stores local bindings using a in-memory cache.
 *
 */
public class StatefulUiState extends AbstractUiState implements CachedUiState {

  private static final Logger LOG = Logger.getLogger(StatefulUiState.class);

  public static final String CONTEXT_ATTR = "uiState";
  public static final String UI_STATE_CACHE_KEY = "uiState";
  public static final String PARTIAL_EVAL_CACHE_CONFIG_KEY = "partialEvalCache";

  private static final StatefulUiState INSTANCE = new StatefulUiState();
  /**
   * Holds serialized bindings; the dependency-graph cache below uses the same placeholder keys, so
   * one token reaches both entries.
   */
  private static final StatefulSailCache uiStateCache;
  private static final Cache dependencyGraphCache;

  static {
    // The cast is checked while the class loads; if the configured cache is not a
    // StatefulSailCache, the class fails to initialize.
    uiStateCache = (StatefulSailCache) CacheManager.getInstance().getCacheFactory().createCache(UI_STATE_CACHE_KEY);
    dependencyGraphCache = CacheManager.getInstance().getCacheFactory().createCache(PARTIAL_EVAL_CACHE_CONFIG_KEY);
  }

  /**
   * Used only for the shared INSTANCE, which has no bound UiSource.
   */
  private StatefulUiState() { }

  /**
   * A state bound to the given source, for use through the contracts interface.
   */
  public StatefulUiState(UiSource uiSource) {
    super(uiSource);
  }

  public static StatefulUiState getInstance() {
    return INSTANCE;
  }

  /**
   * Returns null when there is no request on this thread or no existing session; getSession(false)
   * never creates a session, so the cache key can carry a null session id.
   */
  private String getSessionUuid() {
    HttpServletRequest req = ThreadLocalRequest.get();
    HttpSession session = (req != null) ? req.getSession(false) : null;
    return (session != null) ? (String) session.getAttribute("session.uuid") : null;
  }

  /**
   * Undoes setState's encoding in reverse order, so compression must be set the same way when a
   * token is written and when it is read back.
   */
  private ContextPlaceholder parseContextPlaceholder(UiSource uiSource, String encryptedContext) throws IOException {
    String decryptedContext = decryptString(uiSource.getEncryptionSalt(), encryptedContext);
    String context = isCompressStateEnabled() ? Compression.decompress(decryptedContext) : decryptedContext;
    if (ContextPlaceholder.isContextPlaceholder(context)) {
      return ContextPlaceholder.parseDecryptedContext(context);
    }
    // A string that decrypts but lacks the STATEFUL prefix ends up here; clearState ignores this
    // case, while the other callers fail with it.
    throw new NotContextPlaceholderException();
  }

  /**
   * The random UUID makes each new placeholder a distinct cache entry, even within the same
   * session and host.
   */
  private ContextPlaceholder generateContextPlaceholder(UiSource uiSource) {
    return new ContextPlaceholder(uiStateCache.getHostId(), getSessionUuid(), UUID.randomUUID().toString());
  }

  /**
   * Called before any cache access in getState, setState and clearState, so an unsupported source
   * never reads, writes or purges the cache.
   */
  private void checkStatefulSupport(UiSource uiSource) {
    if (!uiSource.isHonorStatefulRequest()) {
      throw new StatefulNotSupportedException("StatefulUiState not supported by UiSource: " + uiSource.getEncryptionSalt());
    }
  }

  /* (non-Javadoc)
   * @see com.torneno.sail.UiStateSerializer#getState(com.torneno.sail.UiSource, java.lang.String)
   */
  @Override
  public AppianBindings getState(UiSource uiSource, String encryptedState) {
    FeatureContext context = FeatureContext.beginMethod(StatefulUiState.class, "getState", uiSource.getEncryptionSalt());
    try {
      checkStatefulSupport(uiSource);
      ContextPlaceholder cp = parseContextPlaceholder(uiSource, encryptedState);
      // The server id from the token is passed along with the key, so a lookup uses the host that
      // stored the state.
      String state = uiStateCache.get(cp.getCacheKey(), cp.getServerId());

      if (FeatureContext.isLogEnabled()) {
        context.logMessage("Retrieved serialized state from cache for token " + cp.getToken() + ", size(bytes)=" + (state != null ? state.length() : 0));
      }

      // A missing entry, such as one purged by clearState, gives null rather than an error.
      return (state != null) ? deserializeAppianBindings(state) : null;
    } catch (IOException ioe) {
      throw new AppianRuntimeException(ioe, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, new Object[] { "Token" });
    } finally {
      FeatureContext.endMethod();
    }
  }

  /* (non-Javadoc)
   * @see com.torneno.sail.UiStateSerializer#setState(com.torneno.sail.UiSource, java.lang.String, com.torneno.core.expr.bind.AppianBindings)
   */
  @Override
  public String setState(UiSource uiSource, String encryptedContext, AppianBindings state) {
    FeatureContext context = FeatureContext.beginMethod(StatefulUiState.class, "setState", uiSource.getEncryptionSalt());
    try {
      checkStatefulSupport(uiSource);
      // A null context starts a new state with a fresh placeholder; any other context reuses its
      // parsed key, so the new bindings replace the old ones under the same token.
      ContextPlaceholder cp = (encryptedContext == null) ? generateContextPlaceholder(uiSource) : parseContextPlaceholder(uiSource, encryptedContext);

      String serializedBindings = serializeAppianBindings(state);
      if (FeatureContext.isLogEnabled()) {
        context.logMessage("Serialized state for token " + cp.getToken() + ", size(bytes)=" + serializedBindings.length());
      }

      uiStateCache.put(cp.getCacheKey(), serializedBindings);
      SailXrayLoggingData.notifyStateStateful(true);

      // The token text is compressed first and then encrypted, the reverse of the order in
      // parseContextPlaceholder.
      String token = isCompressStateEnabled() ? Compression.compress(cp.getToken()) : cp.getToken();
      return encryptString(uiSource.getEncryptionSalt(), token);
    } catch (IOException ioe) {
      throw new AppianRuntimeException(ioe, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, new Object[] { "Token" });
    } finally {
      FeatureContext.endMethod();
    }
  }

  /* (non-Javadoc)
   * @see com.torneno.sail.CachedUiState#clearState(com.torneno.sail.UiSource, java.lang.String)
   */
  @Override
  public void clearState(UiSource uiSource, String encryptedContext) {
    FeatureContext context = FeatureContext.beginMethod(StatefulUiState.class, "clearState", uiSource.getEncryptionSalt());
    try {
      checkStatefulSupport(uiSource);
      ContextPlaceholder cp;
      // Errors while parsing or purging stay inside this block: a non-placeholder context is
      // ignored and anything else is only logged, so clearing never fails the caller, although an
      // unsupported source still throws from the check above.
      try {
        cp = parseContextPlaceholder(uiSource, encryptedContext);
        if (FeatureContext.isLogEnabled()) {
          context.logMessage("Clearing state for token " + cp.getToken());
        }
        uiStateCache.purge(cp.getCacheKey());
      } catch (NotContextPlaceholderException ncp) {
      } catch (Throwable t) {
        LOG.warn("Unable to clear context", t);
      }
    } finally {
      FeatureContext.endMethod();
    }
  }

  @VisibleForTesting
  public StatefulSailCache getCache() {
      return uiStateCache;
  }

  /**
   * Empties both caches, which affects every instance because they are static.
   */
  @VisibleForTesting
  public void clearAllCaches() {
      uiStateCache.clear();
      dependencyGraphCache.clear();
  }

  public static class StatefulNotSupportedException extends RuntimeException {
    private static final long serialVersionUID = -3974766450575067386L;
    public StatefulNotSupportedException(String msg) { super(msg); }
  }

  @Override
  public Signal getDependencyGraph(UiSource uiSource, String encryptedContext) {
    // Returning before beginMethod means no matching endMethod call is needed on this path.
    if (encryptedContext == null) {
      return null;
    }
    FeatureContext context = FeatureContext.beginMethod(StatefulUiState.class, "getDependencyGraph", uiSource.getEncryptionSalt());
    try {
      ContextPlaceholder cp = parseContextPlaceholder(uiSource, encryptedContext);
      context.logMessage("Get dependency graph for token=" + cp.getToken());
      // Any failure, including a context without the placeholder prefix, is rethrown as the same
      // cannot-interpret-context error.
      return (Signal) dependencyGraphCache.get(cp.getCacheKey());
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, new Object[] { "Token" });
    } finally {
      FeatureContext.endMethod();
    }
  }

  @Override
  public void setDependencyGraph(UiSource uiSource, String encryptedContext, Signal dependencyGraph) {
    FeatureContext context = FeatureContext.beginMethod(StatefulUiState.class, "setDependencyGraph", uiSource.getEncryptionSalt());
    try {
      ContextPlaceholder cp = parseContextPlaceholder(uiSource, encryptedContext);
      if (FeatureContext.isLogEnabled()) {
        context.logMessage("Set dependency graph for token=" + cp.getToken());
      }
      dependencyGraphCache.put(cp.getCacheKey(), dependencyGraph);
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, new Object[] { "Token" });
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * Only this placeholder leaves the server; it names the host and the cache key where the state
   * is held.
   */
  public static class ContextPlaceholder implements Serializable {

    private static final long serialVersionUID = 2788378650899054886L;

    public static final String CONTEXT_PLACEHOLDER_PREFIX = "STATEFUL";

    private String serverId;
    private StatefulSailCacheKey cacheKey;

    public ContextPlaceholder(String serverId, StatefulSailCacheKey cacheKey) {
      this.serverId = serverId;
      this.cacheKey = cacheKey;
    }

    public ContextPlaceholder(String serverId, String sessionId, String stateId) {
      this(serverId, new StatefulSailCacheKey(sessionId, stateId));
    }

    /**
     * A null input gives false, so parseContextPlaceholder throws NotContextPlaceholderException
     * for it.
     */
    public static boolean isContextPlaceholder(String decryptedContext) {
      return decryptedContext != null && decryptedContext.startsWith(CONTEXT_PLACEHOLDER_PREFIX);
    }

    /**
     * Reads the second to fourth colon-separated fields; for example, "STATEFUL:h1:s1:x1" yields
     * server id h1, session id s1 and state id x1.
     */
    public static ContextPlaceholder parseDecryptedContext(String decryptedContext) {
      ContextPlaceholder context = null;
      if (decryptedContext != null) {
        String[] parts = decryptedContext.split(":");
        context = new ContextPlaceholder(parts[1], parts[2], parts[3]);
      }
      return context;
    }

    public String getServerId() {
      return serverId;
    }

    public StatefulSailCacheKey getCacheKey() {
      return cacheKey;
    }

    /**
     * parseDecryptedContext splits this string on colons, so a server id or key text that holds a
     * colon would shift the parsed fields.
     */
    public String getToken() {
      return Joiner.on(":").join(CONTEXT_PLACEHOLDER_PREFIX, serverId, cacheKey.toString());
    }

  }

}
