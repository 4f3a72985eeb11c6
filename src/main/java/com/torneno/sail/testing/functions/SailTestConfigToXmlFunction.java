/*
 * Serializes a single test-config argument to XML text with the injected converter and returns
 * that text as a script string value; JAXB or I/O failures during conversion become script errors.
 */
package com.torneno.sail.testing.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.testing.conversion.SailTestConverter;
import com.torneno.suiteapi.type.TypedValue;

import java.io.IOException;

import javax.xml.bind.JAXBException;

@ResourceBound(ResourceBoundCategory.NON_IO_BOUND)
public final class SailTestConfigToXmlFunction extends PublicFunction {
  public static final String FN_NAME = "sailTestConfigToXML_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Supplied once through the constructor and shared by every evaluation; marked transient, so
   * Java serialization of the function skips it.
   */
  private final transient SailTestConverter sailTestConverter;

  public SailTestConfigToXmlFunction(SailTestConverter sailTestConverter) {
    this.sailTestConverter = sailTestConverter;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly one argument: the config to serialize.
    check(value, 1, 1);
    try {
      // The argument goes to the converter as a typed value with no type check here, so any
      // conversion rejects unsuitable input.
      TypedValue sailTestConfig = value[0].toTypedValue();
      // The converter's XML output is wrapped unchanged as the function's string result.
      return Type.STRING.valueOf(sailTestConverter.toXml(sailTestConfig));
    } catch (JAXBException | IOException e) {
      // Conversion failures surface as script errors, with the original exception kept as the
      // cause.
      throw new ScriptException(e);
    }
  }
}
