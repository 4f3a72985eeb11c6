// Stand-in for the platform's class.
package com.torneno.core.structure;

public class StructureType {
}
