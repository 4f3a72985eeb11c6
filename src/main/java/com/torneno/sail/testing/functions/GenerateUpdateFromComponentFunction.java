/*
 * Builds the update for a component from a component value and an update value. The component is
 * rebuilt as a typed model, and the update value is paired with each of the component's saveInto
 * targets. The pairs are then merged through UiConfigHelper into one typed value. A component that
 * does not produce values raises a ScriptException instead of returning anything.
 */
package com.torneno.sail.testing.functions;

import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ProducesValue;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.CdtModelFactory;
import com.torneno.type.cdt.Component;
import com.torneno.uidesigner.UiConfigHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the update value for the given component.
 */
public class GenerateUpdateFromComponentFunction extends PublicFunction {
  public static final String FN_NAME = "generateUpdateFromComponent_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Used both to build the component model and to convert the list of named updates.
   */
  private final transient ExtendedDataTypeProvider typeProvider;

  public GenerateUpdateFromComponentFunction(ExtendedDataTypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The arguments are the component and then the update value, in that order.
    check(value, 2, 2);

    // Devariant unwraps both arguments, so wrapped and plain values are treated alike.
    TypedValue componentTv = Devariant.devariant(value[0]).toTypedValue();
    TypedValue updateTypedValue = Devariant.devariant(value[1]).toTypedValue();

    Component component = (Component)CdtModelFactory.create(componentTv, typeProvider);

    // If it produces a value, create and return the update
    if (component instanceof ProducesValue) {
      List<String> saveIntoList = ((ProducesValue)component).getSaveInto();
      List<NamedTypedValue> updateTvs = new ArrayList<>();
      // Every target gets the same update value, so saveInto ["a","b"] yields two named values
      // holding the update, named "a" and "b". An empty saveInto list yields an empty list for the
      // conversion.
      for (String saveInto : saveIntoList) {
        updateTvs.add(new NamedTypedValue(updateTypedValue, saveInto));
      }

      return API.typedValueToValue(UiConfigHelper.convertListOfNtvToTv(updateTvs, typeProvider));
    }

    // The message embeds the component's string form so the failing component can be identified.
    throw new ScriptException("Component does not implement ProducesValue: " + component);
  }
}
