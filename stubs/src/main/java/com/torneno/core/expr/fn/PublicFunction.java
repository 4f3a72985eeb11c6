// Stand-in for the platform's class: a function that designers may call.
package com.torneno.core.expr.fn;

public abstract class PublicFunction extends Function {
}
