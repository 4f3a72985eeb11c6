// Stand-in for the platform's class: selects fields of values.
package com.torneno.core.expr.tree;

import com.torneno.core.data.Referable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

public final class Select {
  private Select() {
  }

  /** A place inside another place, reached by a path of keys. */
  public static final class SelectReferable implements Referable {
    private final Referable base;
    private final Value<?>[] path;

    private SelectReferable(Referable base, Value<?>[] path) {
      this.base = base;
      this.path = path;
    }

    public static Referable composeReferable(Referable base, Value<?>[] path) {
      return new SelectReferable(base, path);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Value getValue() {
      Value<?> v = base.getValue();
      for (Value<?> key : path) {
        v = v == null ? null : v.select(String.valueOf(key.getValue()));
      }
      return v == null ? Type.NULL.nullValue() : v;
    }

    @Override
    public void setValue(Value<?> value) {
      Value<?> current = base.getValue();
      base.setValue((current == null || current.isNull() ? Type.MAP.valueOf(com.torneno.core.data.ImmutableDictionary.empty()) : current)
          .update(null, value, Arrays.copyOf(path, path.length)));
    }
  }
}
