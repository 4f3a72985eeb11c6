// Stand-in for the platform's class: a component that saves the value a user gives it.
package com.torneno.core.expr.portable.cdt;

import java.util.List;

public interface ProducesValue {
  /** Where the component saves its value: the save targets, encrypted for the client. */
  List<String> getSaveInto();
}
