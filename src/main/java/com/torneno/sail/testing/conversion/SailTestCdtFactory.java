package com.torneno.sail.testing.conversion;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds CDTs reflectively. getConstructor only finds public constructors, so each target class
 * needs a public (ExtendedDataTypeProvider) or (TypedValue, ExtendedDataTypeProvider) constructor.
 */
public class SailTestCdtFactory implements CdtFactory {
  private static final Logger LOG = LoggerFactory.getLogger(SailTestCdtFactory.class);

  private final ExtendedDataTypeProvider extendedDataTypeProvider;

  /**
   * Package-private; SailTestConverter's public constructor creates it.
   */
  SailTestCdtFactory(ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  /**
   * Construct a SailTest Cdt
   *
   * @param classToCreate {@link Class} object referring to the Cdt class
   * @return a new instance of the given class, or null if it could not be constructed
   */
  @Override
  public <T> T createCdt(Class<T> classToCreate) {
    try {
      return classToCreate
          .getConstructor(ExtendedDataTypeProvider.class)
          .newInstance(extendedDataTypeProvider);
    } catch (ReflectiveOperationException e) {
      // Reflection failures are logged and turned into a null return, so callers receive null
      // rather than an exception.
      LOG.error("Could not create a Cdt of class {}", classToCreate, e);
      return null;
    }
  }

  /**
   * Construct a SailTest Cdt from a given TypedValue
   *
   * @param classToCreate {@link Class} object referring to the Cdt class
   * @param typedValue The contents of the CDT encapsulated in a {@link TypedValue}
   * @return a new instance of the given class which encapsulates the contents of the given
   *     typed value, or null if it could not be constructed
   */
  @Override
  public <T> T createCdt(Class<T> classToCreate, TypedValue typedValue) {
    try {
      return classToCreate
          .getConstructor(TypedValue.class, ExtendedDataTypeProvider.class)
          .newInstance(typedValue, extendedDataTypeProvider);
    } catch (ReflectiveOperationException e) {
      // Same failure handling as the no-value overload.
      LOG.error("Could not create a Cdt of class {}", classToCreate, e);
      return null;
    }
  }
}
