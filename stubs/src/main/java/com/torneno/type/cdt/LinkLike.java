// Stand-in for the platform's class.
package com.torneno.type.cdt;

public class LinkLike {
}
