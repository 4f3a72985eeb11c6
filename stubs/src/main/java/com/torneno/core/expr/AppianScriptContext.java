// Stand-in for the platform's class: the context an expression evaluates in: bindings, local scopes, services.
package com.torneno.core.expr;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.signal.SignalMemoryUsageListener;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.sail.ValidationLifeCycle;
import com.torneno.services.ServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppianScriptContext implements com.torneno.services.Session, EvalPathSegmentEncoder {
  private final AppianScriptContext parent;
  private final Map<Id, Value<?>> locals = new LinkedHashMap<>();
  private final Map<Object, Object> attributes = new HashMap<>();
  protected AppianBindings bindings;
  protected Object scope;
  protected ServiceContext serviceContext;
  protected ExpressionEnvironment expressionEnvironment;
  protected String saveEncryptionSalt;
  protected ValidationLifeCycle validationLifeCycle;
  protected SaveRequest saveRequest;
  protected LocalSideEffectListener saveRequestListener;
  protected List<SaveRequest> currentSaveRequestBatch = new ArrayList<>();
  protected final List<ExternalSideEffectListener> externalSideEffectListeners = new ArrayList<>();
  protected final SignalRegistry signalRegistry = new SignalRegistry();

  protected AppianScriptContext(AppianScriptContext parent) {
    this.parent = parent;
    if (parent != null) {
      bindings = parent.bindings;
      serviceContext = parent.serviceContext;
      expressionEnvironment = parent.expressionEnvironment;
      saveEncryptionSalt = parent.saveEncryptionSalt;
      validationLifeCycle = parent.validationLifeCycle;
    }
  }

  /** A scope for local variables inside this context. */
  public AppianScriptContext createLocalScope() {
    return new AppianScriptContext(this);
  }

  public void setLocal(Id id, Value<?> value) {
    locals.put(id, value);
  }

  /** The value of a reference: local scopes outwards, then the bindings; null when unbound. */
  public Value<?> lookup(Id id) {
    for (AppianScriptContext c = this; c != null; c = c.parent) {
      if (c.locals.containsKey(id)) {
        return c.locals.get(id);
      }
    }
    return bindings.get(id);
  }

  /** Saves into a local variable where one is in scope, else into the bindings. */
  public void assign(Id id, Value<?> value) {
    for (AppianScriptContext c = this; c != null; c = c.parent) {
      if (c.locals.containsKey(id)) {
        c.locals.put(id, value);
        return;
      }
    }
    bindings.set(id, value);
  }

  public AppianBindings getBindings() {
    return bindings;
  }

  public void setBindings(AppianBindings bindings, Object scope) {
    this.bindings = bindings;
    this.scope = scope;
  }

  public Object getScope() {
    return scope;
  }

  public AppianScriptContextTop getAppianTopParent() {
    AppianScriptContext c = this;
    while (c.parent != null) {
      c = c.parent;
    }
    return (AppianScriptContextTop) c;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  @Override
  public Locale getLocale() {
    return serviceContext == null ? Locale.getDefault() : serviceContext.getLocale();
  }

  @Override
  public TimeZone getTimeZone() {
    return serviceContext == null ? TimeZone.getDefault() : serviceContext.getTimeZone();
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }

  public String getSaveEncryptionSalt() {
    return saveEncryptionSalt;
  }

  /** The bindings' parse context: the source's encryption salt. */
  public String getParseContext() {
    Value<?> v = bindings.get(AppianBindings.PARSE_CONTEXT);
    return Value.isNull(v) ? null : (String) v.getValue();
  }

  public String getCacheKey() {
    return bindings == null ? null : bindings.getCacheKey();
  }

  public ValidationLifeCycle getValidationLifeCycle() {
    return validationLifeCycle;
  }

  public void setValidationLifeCycle(ValidationLifeCycle validationLifeCycle) {
    this.validationLifeCycle = validationLifeCycle;
  }

  /** The save request of this context, else of the context it is a scope of. */
  public SaveRequest getSaveRequest() {
    return saveRequest != null || parent == null ? saveRequest : parent.getSaveRequest();
  }

  /** The save request to apply on the next evaluation, and who is told of it. */
  public void setSaveRequest(SaveRequest saveRequest, LocalSideEffectListener listener) {
    this.saveRequest = saveRequest;
    this.saveRequestListener = listener;
  }

  public LocalSideEffectListener getSaveRequestListener() {
    return saveRequest != null || parent == null ? saveRequestListener : parent.getSaveRequestListener();
  }

  public void setCurrentSaveRequestBatch(List<SaveRequest> batch) {
    this.currentSaveRequestBatch = batch;
  }

  public boolean isSaveMode() {
    return getSaveRequest() != null;
  }

  @Override
  public Object getAttribute(Object key) {
    return attributes.get(key);
  }

  /** The value of an attribute keyed by an id, or null. */
  @SuppressWarnings("rawtypes")
  public Value getAttribute(Id id) {
    return (Value) attributes.get(id);
  }

  public void setAttribute(Object key, Object value) {
    attributes.put(key, value);
  }

  public SignalRegistry getSignalRegistry() {
    return signalRegistry;
  }

  public void addSignalListener(SignalMemoryUsageListener listener) {
  }

  public void removeSignalListener(SignalMemoryUsageListener listener) {
  }

  public void addExternalSideEffectListener(ExternalSideEffectListener listener) {
    externalSideEffectListeners.add(listener);
  }

  public void removeExternalSideEffectListener(ExternalSideEffectListener listener) {
    externalSideEffectListeners.remove(listener);
  }

  public List<ExternalSideEffectListener> getExternalSideEffectListeners() {
    return externalSideEffectListeners;
  }

  /** The stand-in's eval paths are not coded: a segment is its own code. */
  @Override
  public String encodeEvalPathSegment(String segment) {
    return segment;
  }

  /** Called when a save request is applied; the stand-in keeps no per-request state. */
  public void onSaveRequest() {
  }

  public void clearDelayedExecutionContext() {
  }

  public void writeDelayedExecutions() {
  }

  public boolean insideLoopingFunction() {
    return false;
  }

  public ContextReference peekLoadStorage() {
    return null;
  }

  public void runStaticAnalysis() {
  }

  public String[] getFormFactors() {
    return getAppianTopParent().formFactors();
  }

  public String getLastEvaluatedFormFactor() {
    String[] formFactors = getFormFactors();
    return formFactors.length == 0 ? null : formFactors[formFactors.length - 1];
  }

  public String[] getAsyncEventStreams() {
    return new String[0];
  }
}
