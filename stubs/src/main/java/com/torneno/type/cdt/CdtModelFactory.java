// Stand-in for the platform's class: the model of a data type value.
package com.torneno.type.cdt;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ProducesValue;
import com.torneno.core.expr.tree.Call;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Arrays;
import java.util.List;

public final class CdtModelFactory {
  private CdtModelFactory() {
  }

  /**
   * The model of a component (a dictionary of its arguments, tagged with its name): a component
   * that takes a saveInto produces a value.
   */
  public static Object create(TypedValue typedValue, ExtendedDataTypeProvider typeProvider) {
    Object storage = API.typedValueToValue(typedValue).getRuntimeValue().getValue();
    if (!(storage instanceof ImmutableDictionary) || ((ImmutableDictionary) storage).get(Call.COMPONENT_TAG) == null) {
      throw new IllegalArgumentException("Not a component: " + typedValue);
    }
    ImmutableDictionary arguments = (ImmutableDictionary) storage;
    return arguments.containsKey(Call.SAVE_INTO) ? new ValueComponent(arguments) : new Component(arguments);
  }

  private static final class ValueComponent extends Component implements ProducesValue {
    private ValueComponent(ImmutableDictionary arguments) {
      super(arguments);
    }

    @Override
    public List<String> getSaveInto() {
      Value<?> saveInto = getArguments().get(Call.SAVE_INTO);
      return Arrays.asList((String[]) Type.LIST_OF_SAVE.castStorage(saveInto, null));
    }
  }
}
