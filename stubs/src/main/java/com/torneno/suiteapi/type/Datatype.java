// Stand-in for the platform's class.
package com.torneno.suiteapi.type;

public class Datatype {
}
