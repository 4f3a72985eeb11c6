// Stand-in for the platform's class: a traced span that ends when it is closed.
package com.torneno.tracing;

public interface CloseableSpan extends AutoCloseable {
  @Override
  void close();
}
