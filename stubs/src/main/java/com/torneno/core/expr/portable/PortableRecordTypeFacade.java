// Stand-in for the platform's class.
package com.torneno.core.expr.portable;

public class PortableRecordTypeFacade {
}
