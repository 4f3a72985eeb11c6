/*
 * Holds a context type together with its string value. It converts this pair to and from the two
 * value shapes evaluation uses: a map with "type" and "value" keys, and a string of the form
 * "CONTEXT:<type>:<value>". of(Value) dispatches on the shape it receives. A plain string without
 * the prefix becomes a legacy stateless container, which the public of(ContextType, String)
 * refuses to build. EMPTY_CONTAINER has no type or value.
 */
package com.torneno.sail;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ContextContainer {

  private static final String STRING_CONTEXT_SEPARATOR = ":";
  private static final String STRING_CONTEXT_PREFIX = "CONTEXT:";

  public static final String TYPE_KEY = "type";
  public static final String VALUE_KEY = "value";

  private static final Value<ImmutableDictionary> EMPTY_MAP_VALUE = ImmutableDictionary.emptyValue();
  private static final Value<String> EMPTY_STRING_VALUE = Type.STRING.valueOf("");

  /**
   * Both fields are null, so getContextValue returns null and every is* check is false. Both
   * conversions are overridden because the base versions would dereference the null contextType.
   */
  public static final ContextContainer EMPTY_CONTAINER = new ContextContainer(null, null) {
    @Override
    public Value<ImmutableDictionary> toValue() {
      return EMPTY_MAP_VALUE;
    }

    @Override
    Value<String> toStringValue() {
      return EMPTY_STRING_VALUE;
    }
  };

  protected final ContextType contextType;
  protected final String contextValue;

  protected ContextContainer(ContextType contextType, String contextValue) {
    this.contextType = contextType;
    this.contextValue = contextValue;
  }

  /**
   * The output factory rejects legacy stateless; of(Value) reaches that type only through the
   * protected constructor.
   */
  public static ContextContainer of(ContextType contextType, String contextValue) {
    if (contextType == ContextType.LEGACY_STATELESS) {
      throw new IllegalArgumentException("Legacy stateless is not supported for output");
    }

    return new ContextContainer(contextType, contextValue);
  }

  public static ContextContainer of(Value value) {
    if (value == null) {
      throw new IllegalArgumentException("Unable to create ContextContainer from null Value");
    }

    Object contextObject = value.getValue();

    if (contextObject instanceof ImmutableDictionary) {
      ImmutableDictionary contextMap = (ImmutableDictionary) contextObject;
      // A "type" entry that is not a String fails the cast, and an unknown key makes
      // ContextType.of throw IllegalArgumentException.
      ContextType contextType = ContextType.of((String) contextMap.get(TYPE_KEY).getValue());

      // Offline stateless maps go to the cleartext subclass with the whole value; offline
      // in-memory maps become EMPTY_CONTAINER and their "value" is ignored.
      if (contextType == ContextType.DYNAMIC_OFFLINE_STATELESS) {
        return StatelessWithCleartextContextContainer.of(value);
      }

      if (contextType == ContextType.DYNAMIC_OFFLINE_IN_MEMORY) {
        return ContextContainer.EMPTY_CONTAINER;
      }

      // All other map types pass through of(ContextType, String), so a map typed legacy_stateless
      // throws.
      String contextValue = (String) contextMap.get(VALUE_KEY).getValue();
      return ContextContainer.of(contextType, contextValue);
    }

    if (contextObject instanceof String) {
      String contextString = (String) contextObject;
      if (contextString.startsWith(STRING_CONTEXT_PREFIX)) {
        // "CONTEXT:stateful:abc" splits into three pieces and becomes STATEFUL with "abc". A value
        // containing ':' yields more pieces and is rejected. "CONTEXT:stateful:" yields only two,
        // because split drops trailing empty strings.
        String[] pieces = contextString.split(STRING_CONTEXT_SEPARATOR);
        if (pieces.length == 3) {
          return ContextContainer.of(ContextType.of(pieces[1]), pieces[2]);
        }
        throw new IllegalArgumentException("Could not interpret string context");
      }
      // Any string without the prefix is wrapped as legacy stateless through the constructor,
      // bypassing the output check.
      return new ContextContainer(ContextType.LEGACY_STATELESS, contextString);
    }

    throw new IllegalArgumentException("Unable to create ContextContainer from Value: " + value);
  }

  public static ContextContainer of(PortableTypedValue value) {
    return ContextContainer.of(API.typedValueToValue(value));
  }

  ContextType getContextType() {
    return contextType;
  }

  public String getContextValue() {
    return contextValue;
  }

  /**
   * Exactly the two types whose enum flag is true.
   */
  public boolean isStateful() {
    return this.contextType == ContextType.STATEFUL
        || this.contextType == ContextType.LARGE_STATEFUL;
  }

  public boolean isStateless() {
    return this.contextType == ContextType.STATELESS;

  }

  public boolean isLegacyStateless() {
    return this.contextType == ContextType.LEGACY_STATELESS;
  }

  public Value<ImmutableDictionary> toValue() {
    return Type.MAP.valueOf(ImmutableDictionary.of(
        TYPE_KEY, contextType.toStringValue(),
        VALUE_KEY, Type.STRING.valueOf(contextValue)));
  }

  Value<String> toStringValue() {
    // Inverse of the string parse: STATELESS with "x" becomes "CONTEXT:stateless:x", because
    // toString returns the key.
    return Type.STRING.valueOf(STRING_CONTEXT_PREFIX + contextType.toString() + STRING_CONTEXT_SEPARATOR + contextValue);
  }
}
