// Stand-in for the platform's class: the save function's names; save!value is the value being saved.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public final class Save {
  public static final Id SAVE_VALUE = new Id(Domain.SAVE, "value");

  private Save() {
  }
}
