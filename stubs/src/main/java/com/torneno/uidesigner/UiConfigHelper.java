// Stand-in for the platform's class: helpers for the values of a UI configuration.
package com.torneno.uidesigner;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.sail.UserInterfaceGenerator;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.xml.namespace.QName;

public final class UiConfigHelper {
  private static final String NAME = "name";
  private static final String VALUE = "value";

  private UiConfigHelper() {
  }

  /**
   * The updates as one list of NamedTypedValue records, in their order: each holds its name under
   * {@code @attributes} and its value as a variant, the form a UI's updates take.
   */
  public static TypedValue convertListOfNtvToTv(List<NamedTypedValue> updates, ExtendedDataTypeProvider typeProvider) {
    QName qname = UserInterfaceGenerator.NAMED_TYPED_VALUE_QNAME;
    Type<Record> ntvType = Type.registerRecordType(qname, UserInterfaceGenerator.ATTRIBUTES, VALUE);
    Type<Record> attributesType = Type.registerRecordType(new QName(qname.getNamespaceURI(), qname.getLocalPart() + "Attributes"), NAME);
    Record[] records = new Record[updates.size()];
    for (int i = 0; i < records.length; i++) {
      NamedTypedValue update = updates.get(i);
      Record attributes = new Record(attributesType, ImmutableMap.of(NAME, Type.STRING.valueOf(update.getName())));
      records[i] = new Record(ntvType, ImmutableMap.of(UserInterfaceGenerator.ATTRIBUTES, attributesType.valueOf(attributes),
          VALUE, Type.VARIANT.valueOf(new Variant(API.typedValueToValue(update.getValue())))));
    }
    return API.valueToTypedValue(ntvType.<Record[]>listOf().valueOf(records));
  }
}
