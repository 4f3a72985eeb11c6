// Stand-in for the platform's class.
package com.torneno.core.expr.bind;

public class StructureBindings {
}
