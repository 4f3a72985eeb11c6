// Stand-in for the platform's class: which type references a transformation rewrites.
package com.torneno.core.expr;

public enum TypeTransformation {
  /**
   * Type references are left as they are; the stand-in rewrites rule references only.
   */
  EVO_ONLY
}
