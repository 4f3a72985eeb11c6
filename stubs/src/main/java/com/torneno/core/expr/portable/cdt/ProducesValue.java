// Stand-in for the platform's class.
package com.torneno.core.expr.portable.cdt;

public class ProducesValue {
}
