// Stand-in for the platform's class: the server's save request record: where to save (saveInto) and the value.
package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.namespace.QName;

public class SaveRequest {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "SaveRequest");

  private final Record record;

  public SaveRequest(TypedValue typedValue, TypeService typeService) {
    Value<?> value = API.typedValueToValue(typedValue).getRuntimeValue();
    this.record = (Record) value.getValue();
  }

  public Record getRecord() {
    return record;
  }

  /** The first save target the component gave. */
  public String getSaveInto() {
    Object saveInto = record.get("saveInto");
    return saveInto instanceof String[] ? ((String[]) saveInto)[0] : (String) saveInto;
  }

  public Value<?> getValue() {
    Value<?> value = record.getValue("value");
    return value == null ? null : value.getRuntimeValue();
  }
}
