// Stand-in for the platform's class.
package com.torneno.core.type;

public class PortableDatatype {
}
