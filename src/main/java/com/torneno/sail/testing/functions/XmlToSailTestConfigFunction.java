/*
 * Turns one XML string argument into a SailTestConfig value. The converter reads the XML into its
 * legacy model and upgrades it with convertFromLegacy, and the result is returned as an expression
 * value. JAXB and IO failures are rethrown as ScriptException.
 */
package com.torneno.sail.testing.functions;

import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.testing.conversion.SailTestConverter;
import com.torneno.suiteapi.type.TypedValue;

import java.io.IOException;

import javax.xml.bind.JAXBException;

@ResourceBound(ResourceBoundCategory.NON_IO_BOUND)
public class XmlToSailTestConfigFunction extends PublicFunction {
  public static final String FN_NAME = "xmlToSailTestConfig_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private final transient SailTestConverter sailTestConverter;

  public XmlToSailTestConfigFunction(SailTestConverter sailTestConverter) {
    this.sailTestConverter = sailTestConverter;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    // Devariant unwraps a wrapped argument, and its value is then read as text.
    String xml = (String) Devariant.devariant(value[0]).getValue();
    return API.typedValueToValue(parseSailTestConfig(xml));
  }

  private TypedValue parseSailTestConfig(String xml) throws ScriptException {
    try {
      // The steps run in a fixed order: parse the XML, convert from the legacy form, then produce
      // the typed value.
      return sailTestConverter.convertFromLegacy(sailTestConverter.fromXml(xml)).toTypedValue();
    } catch (JAXBException e) {
      // Only the JAXBException's cause is wrapped, so the JAXBException's own message is not
      // carried.
      throw new ScriptException(e.getCause());
    } catch (IOException e) {
      // The IOException itself is wrapped whole.
      throw new ScriptException(e);
    }
  }
}
