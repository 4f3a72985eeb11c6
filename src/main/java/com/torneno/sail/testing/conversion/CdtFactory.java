package com.torneno.sail.testing.conversion;

import com.torneno.suiteapi.type.TypedValue;

/**
 * Abstraction over CDT construction. SailTestConverter's package-private constructor accepts any
 * implementation in place of SailTestCdtFactory.
 */
public interface CdtFactory {
  /**
   * Construct a SailTest Cdt
   *
   * @param classToCreate {@link Class} object referring to the Cdt class
   * @return a new instance of the given class
   */
  <T> T createCdt(Class<T> classToCreate);

  /**
   * Construct a SailTest Cdt from a given TypedValue
   *
   * @param classToCreate {@link Class} object referring to the Cdt class
   * @param typedValue The contents of the CDT encapsulated in a {@link TypedValue}
   * @return a new instance of the given class which encapsulates the contents of the given
   *     typed value
   */
  <T> T createCdt(Class<T> classToCreate, TypedValue typedValue);
}
