// Stand-in for the platform's class.
package com.torneno.core.expr;

public class AppianScriptEngine {
}
