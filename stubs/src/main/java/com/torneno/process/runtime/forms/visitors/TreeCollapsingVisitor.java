// Stand-in for the platform's class: lays a UI's component tree out in the columns of a form format.
package com.torneno.process.runtime.forms.visitors;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Call;
import com.torneno.sail.FormFormats;
import com.torneno.type.cdt.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TreeCollapsingVisitor {
  private static final String COLUMNS_LAYOUT = "columnsLayout";
  private static final String COLUMNS = "columns";
  private static final String CONTENTS = "contents";

  private TreeCollapsingVisitor() {
  }

  /**
   * Each columns layout in the tree keeps at most the format's number of columns: the contents of
   * the columns past the last one it keeps follow, in order, that column's own contents. A format
   * without a number of columns (UNFORMATTED) leaves the tree as it is.
   */
  public static void collapse(Component root, FormFormats formFormat) {
    int maxColumns = formFormat.getNumColumns();
    if (maxColumns > 0) {
      Value<?> tree = Type.MAP.valueOf(root.getArguments());
      root.setArguments((ImmutableDictionary) collapse(tree, maxColumns).getValue());
    }
  }

  /** The value with its layouts collapsed; the same value when nothing in it changes. */
  private static Value<?> collapse(Value<?> value, int maxColumns) {
    Object storage = value == null ? null : value.getRuntimeValue().getValue();
    if (storage instanceof Variant[]) {
      Variant[] items = (Variant[]) storage;
      Variant[] collapsed = new Variant[items.length];
      boolean changed = false;
      for (int i = 0; i < items.length; i++) {
        Value<?> item = items[i].getRuntimeValue();
        Value<?> collapsedItem = collapse(item, maxColumns);
        changed |= collapsedItem != item;
        collapsed[i] = collapsedItem == item ? items[i] : new Variant(collapsedItem);
      }
      return changed ? Type.LIST_OF_VARIANT.valueOf(collapsed) : value;
    }
    if (!(storage instanceof ImmutableDictionary)) {
      return value;
    }
    ImmutableDictionary component = (ImmutableDictionary) storage;
    ImmutableDictionary collapsed = component;
    for (String key : component.getKeys()) {
      Value<?> argument = component.get(key);
      Value<?> collapsedArgument = collapse(argument, maxColumns);
      if (collapsedArgument != argument) {
        collapsed = collapsed.with(key, collapsedArgument);
      }
    }
    if (Type.STRING.valueOf(COLUMNS_LAYOUT).equals(collapsed.get(Call.COMPONENT_TAG))) {
      List<Value<?>> columns = items(collapsed.get(COLUMNS));
      if (columns.size() > maxColumns) {
        collapsed = collapsed.with(COLUMNS, mergeColumns(columns, maxColumns));
      }
    }
    return collapsed == component ? value : Type.MAP.valueOf(collapsed);
  }

  private static Value<Variant[]> mergeColumns(List<Value<?>> columns, int maxColumns) {
    List<Value<?>> contents = new ArrayList<>();
    for (Value<?> column : columns.subList(maxColumns - 1, columns.size())) {
      contents.addAll(items(column.select(CONTENTS)));
    }
    Value<?> last = columns.get(maxColumns - 1);
    ImmutableDictionary lastColumn = last.getRuntimeValue().getValue() instanceof ImmutableDictionary
        ? (ImmutableDictionary) last.getRuntimeValue().getValue() : ImmutableDictionary.empty();
    Variant[] kept = new Variant[maxColumns];
    for (int i = 0; i < maxColumns - 1; i++) {
      kept[i] = new Variant(columns.get(i));
    }
    kept[maxColumns - 1] = new Variant(Type.MAP.valueOf(lastColumn.with(CONTENTS,
        Type.LIST_OF_VARIANT.valueOf(contents.stream().map(Variant::new).toArray(Variant[]::new)))));
    return Type.LIST_OF_VARIANT.valueOf(kept);
  }

  /** The items of a list value; a single value is a list of itself, and null none. */
  private static List<Value<?>> items(Value<?> value) {
    Object storage = value == null ? null : value.getRuntimeValue().getValue();
    List<Value<?>> items = new ArrayList<>();
    if (storage instanceof Variant[]) {
      Arrays.stream((Variant[]) storage).forEach(item -> items.add(item.getRuntimeValue()));
    } else if (storage != null) {
      items.add(value.getRuntimeValue());
    }
    return items;
  }
}
