// Stand-in for the platform's class: the count of evaluations of a UI ran past its largest value.
package com.torneno.exceptions;

public class EvaluationEpochOverflowException extends RuntimeException {
  public EvaluationEpochOverflowException(Throwable cause) {
    super(cause);
  }
}
