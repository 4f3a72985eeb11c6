// Stand-in for the platform's class: a read-only view over a typed value's fields and items.
package com.torneno.type.value;

public interface Facade<T> extends Iterable<Facade<T>> {
  /** The field of a record or dictionary. */
  Facade<T> valAt(String key);

  /** The storage of the value. */
  Object value();

  /** The number of items of a list. */
  int count();
}
