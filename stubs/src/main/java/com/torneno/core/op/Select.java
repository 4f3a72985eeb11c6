// Stand-in for the platform's class.
package com.torneno.core.op;

public class Select {
}
