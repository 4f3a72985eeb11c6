/*
 * Builds the exception to throw for a failed evaluation. Once any message has been added, the
 * result is a CompositeException whose text is the base message followed by each added message on
 * its own line, and whose stack trace is the base's. With no messages, an AppianRuntimeException
 * base is returned as it is; any other base is wrapped in an ExpressionRuntimeException.
 */
package com.torneno.sail;

import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a single runtime exception from a base exception and any additional messages.
 */
public final class CompositeExceptionBuilder {
  private final Throwable baseException;
  private final List<String> messages = new ArrayList<String>(1);

  public CompositeExceptionBuilder(final Throwable baseException) {
    this.baseException =  baseException;
  }

  public void addMessage(final String message) {
    this.messages.add(message);
  }

  public RuntimeException build() {
    if (!messages.isEmpty()) {
      return new CompositeException(baseException, messages);
    } else {
      if (baseException instanceof AppianRuntimeException)  {
        return (AppianRuntimeException) baseException;
      } else {
        return new ExpressionRuntimeException(baseException);
      }
    }
  }

  private final static class CompositeException extends RuntimeException {
    private final Throwable baseException;
    private final String fullMessage;

    private CompositeException(final Throwable baseException, List<String> messages) {
      this.baseException = baseException;
      StringBuilder sb = new StringBuilder();
      // For example, base message "x" with added messages "a" and "b" gives "x", "a" and "b" on
      // three lines, joined with the platform line separator.
      sb.append(baseException.getMessage());
      for (String message : messages) {
        sb.append(System.lineSeparator()).append(message);
      }
      this.fullMessage = sb.toString();
    }

    @Override
    public String getMessage() {
      return fullMessage;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
      // Reports where the base exception was thrown, not where this wrapper was built.
      return baseException.getStackTrace();
    }
  }
}
