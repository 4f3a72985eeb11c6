/*
 * Base for test executors that evaluate an actual UI expression, an expected UI expression, a
 * saved value and a save projection, each in its own script context. Three of the four evaluations
 * use a fresh context that shares the caller's validation lifecycle. The actual UI runs in the
 * caller's own context. The evaluated UI is passed to the projection and to the saveInto-stripping
 * expression by binding it under test!ui. Callers seed bindings with setupInitialBindings before
 * evaluating. They reset every context with clearAllAppianContext between runs, because bindings
 * set here stay in place until that call.
 */
package com.torneno.suiteapi.expression;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.UiSource;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.Features;

public abstract class BaseExpressionTestSaveExecutor {
    /**
     * The script walks test!ui and, for each component, sets "saveInto" to null and tries to clear
     * the "_cId" attribute. Each try falls back to the unchanged value, so a component without
     * those fields passes through as it is.
     */
    protected static final String REMOVE_SAVEINTO_EXPR = "traverseApply(\n  test!ui,\n  16, \n  fn!lambda_appian_internal(\n    ri!uiComponent,\n    "
        + "try(\n      with(\n        updatedUi: update(uiComponent, \"saveInto\", null),\n        try(\n          "
        + "update(updatedUi, \"@attributes\", \"@anyAttribute\", \"_cId\", null),\n          updatedUi\n        )\n      ),"
        + "\n      ri!uiComponent\n    )\n  )\n)";
    protected static final String UI = "ui";
    /**
     * This id is the test!ui name that REMOVE_SAVEINTO_EXPR reads and that evaluateSaveObject
     * binds.
     */
    protected static final Id UI_ID = new Id(Domain.TEST, UI);

    protected final Parse removeSaveIntos;

    /**
     * Separate contexts keep each evaluation's bindings from leaking into the others.
     */
    protected final AppianScriptContext removeSaveIntosContext;
    protected final AppianScriptContext projectionContext;
    protected final AppianScriptContext setValueContext;
    protected final AppianScriptContext uiContext;
    protected final AppianScriptContext expectedUiContext;

    private final TestExpressionContext testContext;
    private final Features features;

    protected BaseExpressionTestSaveExecutor(AppianScriptContext scriptContext, ServiceContext serviceContext,
                                             TestExpressionContext testContext, Features features) {
        // Each fresh context takes the caller's service context and validation lifecycle but none
        // of its bindings.
        this.removeSaveIntosContext = AppianScriptContextBuilder.init().serviceContext(serviceContext)
            .setValidationLifeCycle(scriptContext.getValidationLifeCycle())
            .build();
        this.projectionContext = AppianScriptContextBuilder.init().serviceContext(serviceContext)
            .setValidationLifeCycle(scriptContext.getValidationLifeCycle())
            .build();
        this.setValueContext = AppianScriptContextBuilder.init().serviceContext(serviceContext)
            .setValidationLifeCycle(scriptContext.getValidationLifeCycle())
            .build();
        this.expectedUiContext = AppianScriptContextBuilder.init().serviceContext(serviceContext)
            .setValidationLifeCycle(scriptContext.getValidationLifeCycle())
            .build();
        // The script is compiled once here and then reused by every removeSaveIntos call.
        this.removeSaveIntos = getEngine().compileInternal(REMOVE_SAVEINTO_EXPR);
        // The actual UI runs in the caller's context, so the caller's existing bindings are
        // visible to it.
        this.uiContext = scriptContext;

        this.testContext = testContext;
        this.features = features;
    }

    public static String removeLineNumbers(String item) {
        if (item == null) {
            return "";
        }
        return item.replaceAll(" \\[line (\\d)+\\]", "");
    }

    protected AppianScriptEngine getEngine() {
        return AppianScriptEngine.get();
    }

    protected String addContext(String expression) {
        return testContext.addContext(expression);
    }

    /**
     * Generate exception for failed UI evaluation
     * @param expectedUiExpression SAIL expression attempted to be evaluated
     * @param se Appian exception during evaluation
     * @return Exception to be thrown
     */
    protected Exception createEvaluationException(String expectedUiExpression, Exception se) {
        return new Exception("An error occurred while trying to evaluate expression:\n" + expectedUiExpression, se);
    }

    /**
     * Remove all the saveInto fields from the given SailComponent.
     * @param expectedUi Sail component to remove saveInto fields from
     * @return Sail component stripped of saveInto fields
     * @throws Exception If removing saveInto fields fails
     */
    protected Value removeSaveIntos(Value expectedUi) throws Exception {
        // The binding overwrites any earlier test!ui value in this context and stays there after
        // the call.
        this.removeSaveIntosContext.getBindings().put(UI_ID, expectedUi);
        try {
            return this.removeSaveIntos.eval(this.removeSaveIntosContext);
        } catch (Exception e) {
            throw new Exception("Error while trying to remove saveInto fields from component: " + expectedUi.toString(), e);
        }
    }

    protected void clearAllAppianContext() {
        this.expectedUiContext.getBindings().clear();
        this.setValueContext.getBindings().clear();
        this.removeSaveIntosContext.getBindings().clear();
        this.projectionContext.getBindings().clear();

        this.uiContext.getBindings().clear();
        // The caller's context is the only one whose top parent is also cleared, because its
        // bindings can live in that parent.
        this.uiContext.getAppianTopParent().getBindings().clear();
    }

    /**
     * Test bindings are put first and the UI source's initial bindings second. When both define
     * the same key, the initial binding wins.
     */
    protected void setupInitialBindings(UiSource uiSource, AppianBindings testBindings, AppianScriptContext... contexts) {
        AppianBindings initialBindings = uiSource.getInitialBindings();
        for (AppianScriptContext context : contexts) {
            AppianBindings contextBindings = context.getBindings();
            contextBindings.putAll(testBindings);
            contextBindings.putAll(initialBindings);
        }
    }

    protected Features getFeatures() {
        return this.features;
    }

    protected Value evaluateActualUI(String uiExpression, boolean inSystemRule) throws Exception {
        // This overload always wraps failures in the exception from createEvaluationException.
        return evaluateActualUI(uiExpression, true, inSystemRule);
    }

    protected Value evaluateActualUI(String uiExpression, boolean catchError, boolean inSystemRule) throws Exception {
        try {
            return getEngine().eval(uiExpression, uiContext, EvalPath.init().insideSystemRule(inSystemRule));
        } catch (Exception e) {
            // With catchError false, the engine's exception is rethrown as is, without the
            // expression text.
            if (!catchError) {
                throw e;
            }
            throw createEvaluationException(uiExpression, e);
        }
    }

    protected Value evaluateExpectedUI(String expectedUiExpression, boolean inSystemRule) throws Exception {
        try {
            return getEngine().eval(expectedUiExpression, expectedUiContext, EvalPath.init().insideSystemRule(inSystemRule));
        } catch (Exception se) {
            throw createEvaluationException(expectedUiExpression, se);
        }
    }

    protected Value evaluateSavedValue(String setValueExpression, boolean inSystemRule) throws Exception {
        try {
            return getEngine().eval(setValueExpression, setValueContext, EvalPath.init().insideSystemRule(inSystemRule));
        } catch (Exception e) {
            throw createEvaluationException(setValueExpression, e);
        }
    }

    protected String[] evaluateSaveObject(String projectionExpression, Value evaluatedUi, boolean inSystemRule) throws Exception {
        // The evaluated UI is bound as test!ui, so the projection expression can refer to it.
        this.projectionContext.getBindings().put(UI_ID, evaluatedUi);
        try {
            // The result is cast to a list of saves in the projection context and returned as
            // strings.
            return (String[])Type.LIST_OF_SAVE.castStorage(getEngine().eval(
                projectionExpression, projectionContext, EvalPath.init().insideSystemRule(inSystemRule)), this.projectionContext);
        } catch (Exception e) {
            throw createEvaluationException(projectionExpression, e);
        }
    }

    protected SaveRequest generateSaveRequest(Value setValueObject, String[] saveObject) {
        // Only the first entry of saveObject is used, so the array must hold at least one element.
        // The request is made against the actual UI's context.
        return SaveRequest.createSaveRequest(saveObject[0], setValueObject, uiContext);
    }
}
