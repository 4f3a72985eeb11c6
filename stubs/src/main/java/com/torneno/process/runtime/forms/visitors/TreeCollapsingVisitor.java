// Stand-in for the platform's class: lays a UI's component tree out in the columns of a form format.
package com.torneno.process.runtime.forms.visitors;

import com.torneno.sail.FormFormats;
import com.torneno.type.cdt.Component;

public final class TreeCollapsingVisitor {
  private TreeCollapsingVisitor() {
  }

  /**
   * Plain for now: the tree keeps its columns.
   */
  public static void collapse(Component root, FormFormats formFormat) {
  }
}
