// Stand-in for the platform's class: rethrows any throwable without declaring it.
package com.torneno.core.expr;

public final class UndeclaredExceptionFactory {
  private UndeclaredExceptionFactory() {
  }

  /** Throws the throwable as it is; the return type lets callers write {@code throw throwPending(t)}. */
  public static RuntimeException throwPending(Throwable t) {
    UndeclaredExceptionFactory.<RuntimeException>sneaky(t);
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> void sneaky(Throwable t) throws E {
    throw (E) t;
  }
}
