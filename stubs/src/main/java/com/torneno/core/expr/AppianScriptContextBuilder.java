// Stand-in for the platform's class: builds the top-level context of an evaluation.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.sail.ValidationLifeCycle;
import com.torneno.services.ServiceContext;

import java.util.Optional;

public final class AppianScriptContextBuilder {
  private final AppianScriptContextTop context = new AppianScriptContextTop();

  private AppianScriptContextBuilder() {
    context.bindings = new AppianBindingsTop();
    context.expressionEnvironment = new DefaultExpressionEnvironment();
  }

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  public AppianScriptContextBuilder bindings(AppianBindings bindings) {
    context.bindings = bindings;
    return this;
  }

  /** The stand-in does not keep the source's serialized bindings. */
  public AppianScriptContextBuilder sourceSerializedBindings(Object sourceSerializedBindings) {
    return this;
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    context.serviceContext = serviceContext;
    return this;
  }

  /**
   * The domain argument is ignored here, so a context built by this stub never carries a domain
   * from it.
   */
  public AppianScriptContextBuilder domain(Domain domain) {
    return this;
  }

  /**
   * The name argument is ignored as well, so nothing in the built context records it.
   */
  public AppianScriptContextBuilder name(String name) {
    return this;
  }

  public AppianScriptContextBuilder addExternalSideEffectListener(Optional<? extends ExternalSideEffectListener> listener) {
    listener.ifPresent(context::addExternalSideEffectListener);
    return this;
  }

  public AppianScriptContextBuilder setValidationLifeCycle(ValidationLifeCycle validationLifeCycle) {
    context.validationLifeCycle = validationLifeCycle;
    return this;
  }

  /**
   * The holder is ignored, so no performance log rows are collected through a context built by
   * this stub.
   */
  public AppianScriptContextBuilder setPagePerformanceLogRowHolder(PagePerformanceLogRowHolder holder) {
    return this;
  }

  public AppianScriptContextBuilder saveEncryptionSalt(String saveEncryptionSalt) {
    context.saveEncryptionSalt = saveEncryptionSalt;
    return this;
  }

  public AppianScriptContextBuilder expressionEnvironment(ExpressionEnvironment expressionEnvironment) {
    context.expressionEnvironment = expressionEnvironment;
    return this;
  }

  /** The stand-in always evaluates serially. */
  public AppianScriptContextBuilder forceSerialEvaluation() {
    return this;
  }

  public AppianScriptContextBuilder evalPathSegmentEncoder(EvalPathSegmentEncoder encoder) {
    context.evalPathSegmentEncoder = encoder;
    return this;
  }

  public AppianScriptContextBuilder evaluationResultHandler(EvaluationResultHandler handler) {
    context.evaluationResultHandler = handler;
    return this;
  }

  public AppianScriptContextBuilder externalSideEffectListeners(Optional<? extends ExternalSideEffectListener> listener) {
    return addExternalSideEffectListener(listener);
  }

  public AppianScriptContextBuilder performanceLogContext(String performanceLogContext) {
    context.performanceLogContext = performanceLogContext;
    return this;
  }

  /** Registers the saveIntos of the evaluation with a parent's signals; the stand-in has no registrations. */
  public AppianScriptContextBuilder saveIntoRegistrationListener(SignalRegistry registry) {
    return this;
  }

  /** The partial-evaluation form of the context; the stand-in evaluates it as it is. */
  public AppianScriptContextBuilder lift() {
    return this;
  }

  public AppianScriptContextTop buildTop() {
    return context;
  }

  public AppianScriptContext build() {
    return context;
  }
}
