package com.torneno.sail;

/**
 * Error signalling that we've got to restart the evaluation from scratch.
 */
public final class FallbackToFullEvaluation extends Error {

  public FallbackToFullEvaluation(Exception exception) {
    super(exception);
  }

  public FallbackToFullEvaluation() {
  }

  //Doesn't capture a stack trace
  @Override
  synchronized public Throwable fillInStackTrace() {
    return this;
  }
}
