// Stand-in for the platform's class.
package com.torneno.core.data;

public class RecordTypeData {
}
