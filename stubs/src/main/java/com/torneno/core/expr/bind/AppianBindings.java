// Stand-in for the platform's class: the values bound to ids during an evaluation, and their serialized form.
package com.torneno.core.expr.bind;

import com.torneno.core.API;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AppianBindings implements Serializable {
  public static final Id PARSE_CONTEXT = new Id(Domain.PARSE, "context");
  public static final Id PARSE_USER_UUID = new Id(Domain.PARSE, "userUuid");
  public static final Id SAVE_ENCRYPTION_SALT = new Id(Domain.PARSE, "saveEncryptionSalt");

  private final Map<Id, Value> values = new LinkedHashMap<>();
  private final Domain defaultDomain;
  private String cacheKey;
  private transient EvalPathSegmentEncoder evalPathSegmentEncoder;

  public AppianBindings() {
    this(Domain.DEFAULT);
  }

  public AppianBindings(Domain defaultDomain) {
    this.defaultDomain = defaultDomain == null ? Domain.DEFAULT : defaultDomain;
  }

  /** Bindings holding each named value under its name. */
  public AppianBindings(Domain defaultDomain, NamedTypedValue[] values) {
    this(defaultDomain);
    for (NamedTypedValue value : values) {
      set(Id.parse(value.getName()), API.typedValueToValue(value.getValue()));
    }
  }

  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  /** An id without a domain is taken to be in the default domain. */
  public Id applyDefaultDomain(Id id) {
    return id.isDefaultDomain() && defaultDomain != Domain.DEFAULT ? new Id(defaultDomain, id.getName()) : id;
  }

  @SuppressWarnings("rawtypes")
  public Value get(Id id) {
    return values.get(applyDefaultDomain(id));
  }

  @SuppressWarnings("rawtypes")
  public Value get(String key) {
    return get(Id.parse(key));
  }

  public Value<?>[] getAll(Id[] ids) {
    Value<?>[] out = new Value<?>[ids.length];
    for (int i = 0; i < ids.length; i++) {
      out[i] = get(ids[i]);
    }
    return out;
  }

  public void set(Id id, Value value) {
    values.put(applyDefaultDomain(id), value);
  }

  public void put(Id id, Value value) {
    set(id, value);
  }

  public void putAll(AppianBindings other) {
    values.putAll(other.values);
  }

  public void clear() {
    values.clear();
  }

  @SuppressWarnings("rawtypes")
  public Value remove(Id id) {
    return values.remove(applyDefaultDomain(id));
  }

  public boolean containsKey(Id id) {
    return values.containsKey(applyDefaultDomain(id));
  }

  public Set<Id> keySet() {
    return values.keySet();
  }

  public boolean internallyContainsKey(Id id) {
    return values.containsKey(id);
  }

  /** Raw entries, so that callers may read them as {@code Entry<Id, Value>} or {@code Entry<Id, Value<?>>}. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Set<Map.Entry> entrySet() {
    return (Set) values.entrySet();
  }

  /** Whether values are fetched only when read; these bindings hold every value. */
  public boolean isLazyGet() {
    return false;
  }

  public String getCacheKey() {
    return cacheKey;
  }

  public void setCacheKey(String cacheKey) {
    this.cacheKey = cacheKey;
  }

  public EvalPathSegmentEncoder getEvalPathSegmentEncoder() {
    return evalPathSegmentEncoder;
  }

  public void setEvalPathSegmentEncoder(EvalPathSegmentEncoder evalPathSegmentEncoder) {
    this.evalPathSegmentEncoder = evalPathSegmentEncoder;
  }

  public static byte[] serialize(AppianBindings bindings) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(bindings);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot serialize the bindings", e);
    }
    return bytes.toByteArray();
  }

  public static String serializeToString(AppianBindings bindings) {
    return Base64.getEncoder().encodeToString(serialize(bindings));
  }

  public static AppianBindings deserialize(byte[] serialized) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized))) {
      return (AppianBindings) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("Cannot read the serialized bindings", e);
    }
  }

  public static AppianBindings deserialize(String serialized) {
    return deserialize(Base64.getDecoder().decode(serialized));
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
