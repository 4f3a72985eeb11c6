// Stand-in for the platform's class.
package com.torneno.core.expr.reaction;

public class ReactionFunction {
}
