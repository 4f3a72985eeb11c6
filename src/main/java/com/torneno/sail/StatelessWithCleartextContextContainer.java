package com.torneno.sail;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Context container for Dynamic offline forms which use stateless mode. It holds the context value
 * and preserves the unencrypted value in a cleartext field as well.
 */
public final class StatelessWithCleartextContextContainer extends ContextContainer {

  /**
   * Shared by toValue() and of(Value). Changing it stops reading dictionaries written with the old
   * key.
   */
  public static final String CLEARTEXT_CONTEXT_KEY = "ClearTextContext";
  private final String cleartextContext;

  private StatelessWithCleartextContextContainer(final ContextType contextType, final String contextValue, final String cleartextContext) {
    super(contextType, contextValue);
    this.cleartextContext = cleartextContext;
  }

  /**
   * Create a ContextContainer from the given Appian Value.
   *
   * @param value
   *          an Appian Value object which contains a dictionary with type, value and cleartext context
   * @return the ContextContainer, guaranteed to be non-null
   */
  public static StatelessWithCleartextContextContainer of(final Value value) {

    if (value == null) {
      throw new IllegalArgumentException("Unable to create ContextContainer from null Value");
    }

    Object contextObject = value.getValue();
    // Only the dictionary form carries the cleartext, so a plain string context is rejected.
    if (contextObject instanceof ImmutableDictionary) {
      ImmutableDictionary contextMap = (ImmutableDictionary) contextObject;
      // The keys must match the ones toValue() writes, so that a round trip reproduces the
      // container. Inner values that are not strings fail the casts with ClassCastException.
      String contextValue = (String) contextMap.get(VALUE_KEY).getValue();
      String cleartextContext = (String) contextMap.get(CLEARTEXT_CONTEXT_KEY).getValue();
      // The type comes from the dictionary, unlike the string factory, which always uses
      // DYNAMIC_OFFLINE_STATELESS.
      ContextType contextType = ContextType.of((String) contextMap.get(TYPE_KEY).getValue());
      return new StatelessWithCleartextContextContainer(contextType, contextValue, cleartextContext);
    } else {
      throw new UnsupportedOperationException("Can't use string context for dynamic offline");
    }
  }

  /**
   * Construct a StatelessWithCleartextContextContainer using raw String values.
   *
   * @param contextValue
   *          value for {@link ContextContainer#getContextValue()}
   * @param cleartextContext
   *          value for {@link #getUnencryptedValue()}
   * @return the container
   */
  public static StatelessWithCleartextContextContainer of(final String contextValue, final String cleartextContext) {
    return new StatelessWithCleartextContextContainer(ContextType.DYNAMIC_OFFLINE_STATELESS, contextValue, cleartextContext);
  }

  @Override
  public String getContextValue() {
    return this.contextValue;
  }

  public String getUnencryptedValue() {
    return this.cleartextContext;
  }

  @Override
  public Value<ImmutableDictionary> toValue() {
    // Writes the same three keys that of(Value) reads back.
    return Type.MAP.valueOf(ImmutableDictionary.of(TYPE_KEY, contextType.toStringValue(), VALUE_KEY,
        Type.STRING.valueOf(contextValue), CLEARTEXT_CONTEXT_KEY, Type.STRING.valueOf(cleartextContext)));
  }

  @Override
  Value<String> toStringValue() {
    // Always throws, because the string form cannot hold the cleartext. Callers must use
    // toValue().
    throw new UnsupportedOperationException("Can't use string context for dynamic offline");
  }
}
