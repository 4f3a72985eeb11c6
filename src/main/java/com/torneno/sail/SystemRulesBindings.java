/*
 * Seeds the system-rule variables that a UI evaluation reads: once as initial values and once as
 * their structure types. Both populate overloads write the same eleven keys with matching types,
 * so a key added to one needs its counterpart in the other. A null argument makes either method
 * return without doing anything.
 */
package com.torneno.sail;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.reaction.Save;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.structure.StructureType;

public final class SystemRulesBindings {

  /**
   * Value form: uploads start from a dictionary built from null, and the two dialog id lists start
   * as empty lists. Every other key starts as the null value of its type.
   */
  public static void populate(AppianBindings bindings) {
    if (bindings == null) {
      return;
    }
    // Uses valueOf(null), unlike the other dictionary keys below, which use nullValue().
    bindings.put(UiSource.FLOW_UPLOADS, Type.DICTIONARY.valueOf(null));
    bindings.put(UiSource.FLOW_BANNER_TEXT, Type.NULL.nullValue());
    bindings.put(UiSource.FLOW_REFRESH, Type.NULL.nullValue());
    bindings.put(Save.SAVE_VALUE, Type.NULL.nullValue());
    bindings.put(Variable.EVAL_PATH, Type.NULL.nullValue());
    // Dialog ids and closed ids start as zero-length lists, while active requiredness below starts
    // as a null list of the same type.
    bindings.put(UiSource.FLOW_DIALOG_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    bindings.put(UiSource.FLOW_DIALOG_CLOSED_IDS, Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    bindings.put(UiSource.FLOW_DIALOG_SAVE_REQUESTS, Type.DICTIONARY.nullValue());
    bindings.put(UiSource.FLOW_DIALOGS, Type.DICTIONARY.nullValue());
    bindings.put(UiSource.FLOW_DIALOG_DUMMY_STATE, Type.DICTIONARY.nullValue());
    bindings.put(UiSource.FLOW_ACTIVE_REQUIREDNESS, Type.LIST_OF_VARIANT.nullValue());
  }

  /**
   * Type form: each key gets a StructureType of the same Type its value form uses. For example,
   * FLOW_DIALOG_IDS is LIST_OF_VARIANT in both.
   */
  public static void populate(StructureBindings bindings) {
    if (bindings == null) {
      return;
    }
    bindings.put(UiSource.FLOW_UPLOADS, new StructureType(Type.DICTIONARY));
    bindings.put(UiSource.FLOW_BANNER_TEXT, new StructureType(Type.NULL));
    bindings.put(UiSource.FLOW_REFRESH, new StructureType(Type.NULL));
    bindings.put(Save.SAVE_VALUE, new StructureType(Type.NULL));
    bindings.put(Variable.EVAL_PATH, new StructureType(Type.NULL));
    bindings.put(UiSource.FLOW_DIALOG_IDS, new StructureType(Type.LIST_OF_VARIANT));
    bindings.put(UiSource.FLOW_DIALOG_CLOSED_IDS, new StructureType(Type.LIST_OF_VARIANT));
    bindings.put(UiSource.FLOW_DIALOG_SAVE_REQUESTS, new StructureType(Type.DICTIONARY));
    bindings.put(UiSource.FLOW_DIALOGS, new StructureType(Type.DICTIONARY));
    bindings.put(UiSource.FLOW_DIALOG_DUMMY_STATE, new StructureType(Type.DICTIONARY));
    bindings.put(UiSource.FLOW_ACTIVE_REQUIREDNESS, new StructureType(Type.LIST_OF_VARIANT));
  }
}
