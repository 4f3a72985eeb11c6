package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.UiConfigLike;

/**
 * The full evaluation method: the context top is built from scratch
 * for both first evaluations and re-evaluations.
 */

final class FullEvaluator extends ValueUiEvaluator {

  public FullEvaluator(UiSource uiSource, TransactionalEvaluator transactionalEvaluator, UiStateSerializerFactory uiStateFactory, ServiceContextProvider contextProvider, TypeService typeService) {
    super(uiSource, transactionalEvaluator, uiStateFactory, contextProvider, typeService);
  }

  @Override
  protected AppianScriptContextTop buildContextForFirstEvaluation(AppianBindings effectiveBindings) {
    AppianScriptContextBuilder builder = getRootContextBuilder(effectiveBindings);

    //propagate signals to parent context
    if (uiSource instanceof EmbeddedUiSource) {
      // For an embedded source, the parent context's signal registry is attached as a save-into
      // listener, so signals raised here also reach the parent.
      builder.saveIntoRegistrationListener(((EmbeddedUiSource) uiSource).getParentContext().getSignalRegistry());
    }

    return builder.buildTop();
  }

  @Override
  protected AppianScriptContextTop buildContextForReEvaluation(
      AppianBindings effectiveBindings,
      String encryptedContext) {
    // The encrypted context is not used. A re-evaluation builds its root context from the given
    // bindings exactly as a first evaluation does.
    return buildContextForFirstEvaluation(effectiveBindings);
  }

  @Override
  protected Value<Record> doFirstEvaluation(
      Parse parsedUiExpression,
      Parse designerUiExpression,
      AppianScriptContextTop context) throws ScriptException {
    UiEvaluator<Value<Record>>.UserInterfaceGenerator uiGenerator =
        new UserInterfaceGenerator(null, parsedUiExpression, designerUiExpression, context);
    return uiGenerator.generateUserInterface();
  }

  @Override
  protected Value<Record> doReEvaluation(
      UiConfigLike uiConfig,
      String encryptedContext,
      Parse parsedUiExpression,
      Parse designerUiExpression,
      AppianScriptContextTop context) throws ScriptException {
    UiEvaluator<Value<Record>>.UserInterfaceGenerator uiGenerator =
        new UserInterfaceGenerator(uiConfig, parsedUiExpression, designerUiExpression, context);
    return uiGenerator.generateUserInterface();
  }
}
