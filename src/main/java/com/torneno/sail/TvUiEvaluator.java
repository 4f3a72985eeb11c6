/*
 * Adapts a ValueUiEvaluator so every evaluation returns a TypedValue. Each of the four eval/reeval
 * overrides forwards to the delegate and passes the Value result through postProcess. postProcess
 * converts the result to a TypedValue and clears a string-valued ui field. When the source's form
 * formats require it, postProcess also collapses the component tree and rebuilds the TypedValue
 * from a UiConfig. The superclass receives the delegate's source and type service, so both
 * evaluators work from the same ones.
 */
package com.torneno.sail;

import com.torneno.core.API;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.runtime.forms.visitors.TreeCollapsingVisitor;
import com.torneno.sail.contracts.SailPreviousUiConfig;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.Component;
import com.torneno.type.cdt.UiConfig;
import com.torneno.type.cdt.UiConfigLike;

/**
 * Evaluator adapter that applies post-processing
 * to {@link ValueUiEvaluator} to support the TypedValue flavor of
 * {@link UiEvaluator}.
 */
final class TvUiEvaluator extends UiEvaluator<TypedValue> {

  private final ValueUiEvaluator delegate;

  TvUiEvaluator(ValueUiEvaluator delegate) {
    super(delegate.uiSource, delegate.ts);
    this.delegate = delegate;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  protected TypedValue eval() throws ScriptException {
    return postProcess(delegate.eval());
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  protected TypedValue reeval(UiConfigLike uiConfig) throws ScriptException {
    return postProcess(delegate.reeval(uiConfig));
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  protected TypedValue eval(Expression expression) throws ScriptException {
    return postProcess(delegate.eval(expression));
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  protected TypedValue reeval(Expression expression, SailPreviousUiConfig sailPreviousUiConfig, boolean captureSaveMetrics)
      throws ScriptException {
    return postProcess(delegate.reeval(expression, sailPreviousUiConfig, captureSaveMetrics));
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private TypedValue postProcess(Value result) throws ScriptException {
    TypedValue dynamicUiTv = API.valueToTypedValue(result);
    // The converted value must be a field array; any other shape fails this cast with
    // ClassCastException.
    Object[] fields = (Object[]) dynamicUiTv.getValue();
    Datatype datatype = ts.getType(dynamicUiTv.getInstanceType());
    // The index is negative when the type has no ui property, in which case no field is touched.
    int uiIndex = datatype.getInstancePropertyIndex("ui");
    if (uiIndex >= 0 && fields[uiIndex] instanceof TypedValue) {
      TypedValue tv = (TypedValue) fields[uiIndex];
      // Only a string-valued ui is cleared; a component or other value stays for the formatting
      // step.
      if (tv.getValue() instanceof String) {
        // Just erase this, don't bother going through all the code to decode the string
        fields[uiIndex] = null;
      }
    }

    FormFormats formFormat = uiSource.getFormFormats();
    // Without formats, or when requiresFormatting is false, the converted TypedValue is returned
    // as is.
    if (formFormat != null && formFormat.requiresFormatting()) {
      UiConfig dynamicUi = new UiConfig(dynamicUiTv, ts);
      Object root = dynamicUi.getUi();
      // root may be null for some expression rules
      if (root instanceof Component) {
        TreeCollapsingVisitor.collapse((Component) root, formFormat);
      }
      // The result is rebuilt from dynamicUi after collapsing rather than returning dynamicUiTv.
      return new TypedValue(dynamicUi.datatype().getId(), dynamicUi.value());
    }
    return dynamicUiTv;
  }


}
