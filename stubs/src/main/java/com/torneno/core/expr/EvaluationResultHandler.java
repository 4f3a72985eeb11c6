// Stand-in for the platform's class: told of the result of an evaluation.
package com.torneno.core.expr;

public interface EvaluationResultHandler {
}
