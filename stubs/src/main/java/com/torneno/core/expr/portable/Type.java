// Stand-in for the platform's class: a data type, with the system types the code uses and record types by name.
package com.torneno.core.expr.portable;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.type.AppianTypeLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

public final class Type<T> implements Serializable {
  private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT_RECORD_TYPE_ID = new AtomicLong(1000);
  private static volatile TypeProvider typeProvider;
  /** Namespace of the system types' qualified names. */
  public static final String SYSTEM_NAMESPACE = "urn:torneno:types";

  public static final Type<Object> NULL = system(AppianTypeLong.NULL, "Null", Object.class);
  public static final Type<Integer> INTEGER = system(AppianTypeLong.INTEGER, "Integer", Integer.class);
  public static final Type<Double> DOUBLE = system(AppianTypeLong.DOUBLE, "Double", Double.class);
  public static final Type<String> STRING = system(AppianTypeLong.STRING, "Text", String.class);
  public static final Type<Integer> BOOLEAN = system(AppianTypeLong.BOOLEAN, "Boolean", Integer.class);
  public static final Type<Double> TIMESTAMP = system(AppianTypeLong.TIMESTAMP, "Datetime", Double.class);
  public static final Type<Variant> VARIANT = system(AppianTypeLong.VARIANT, "Variant", Variant.class);
  public static final Type<Dictionary> DICTIONARY = system(AppianTypeLong.DICTIONARY, "Dictionary", Dictionary.class);
  public static final Type<ImmutableDictionary> MAP = system(AppianTypeLong.MAP, "Map", ImmutableDictionary.class);
  public static final Type<Object> DEFERRED = system(AppianTypeLong.DEFERRED, "Deferred", Object.class);
  public static final Type<String> SAVE = system(AppianTypeLong.SAVE, "Save", String.class);
  public static final Type<Tree> PARSE_TREE = system(AppianTypeLong.PARSE_TREE, "ParseTree", Tree.class);
  public static final Type<Object> SIGNAL = system(AppianTypeLong.SIGNAL, "Signal", Object.class);
  public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf(AppianTypeLong.LIST_OF_INTEGER);
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf(AppianTypeLong.LIST_OF_STRING);
  public static final Type<Integer[]> LIST_OF_BOOLEAN = BOOLEAN.listOf(AppianTypeLong.LIST_OF_BOOLEAN);
  public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf(AppianTypeLong.LIST_OF_VARIANT);
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = DICTIONARY.listOf(AppianTypeLong.LIST_OF_DICTIONARY);
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf(AppianTypeLong.LIST_OF_MAP);
  public static final Type<Object[]> LIST_OF_DEFERRED = DEFERRED.listOf(AppianTypeLong.LIST_OF_DEFERRED);
  public static final Type<String[]> LIST_OF_SAVE = SAVE.listOf(AppianTypeLong.LIST_OF_SAVE);

  public static final Integer BOOLEAN_TRUE = Constants.BOOLEAN_TRUE;
  public static final Integer BOOLEAN_FALSE = Constants.BOOLEAN_FALSE;

  private final Long id;
  private final String name;
  private final QName qname;
  private final Class<?> storage;
  private final Type<?> elementType;
  private final List<String> keys;
  private transient volatile Type<?> listType;

  private Type(Long id, String name, QName qname, Class<?> storage, Type<?> elementType, List<String> keys) {
    this.id = id;
    this.name = name;
    this.qname = qname;
    this.storage = storage;
    this.elementType = elementType;
    this.keys = keys;
    BY_ID.put(id, this);
    if (qname != null) {
      BY_QNAME.put(qname, this);
    }
  }

  private static <T> Type<T> system(Long id, String name, Class<T> storage) {
    return new Type<>(id, name, new QName(SYSTEM_NAMESPACE, name), storage, null, Collections.emptyList());
  }

  @SuppressWarnings("unchecked")
  private <L> Type<L> listOf(Long listId) {
    Type<L> list = new Type<>(listId, "List of " + name, null, Array.newInstance(storage, 0).getClass(), this,
        Collections.emptyList());
    listType = list;
    return list;
  }

  /** Registers a record type by its qualified name with its field names, or returns the one registered. */
  @SuppressWarnings("unchecked")
  public static synchronized Type<Record> registerRecordType(QName qname, String... fieldNames) {
    Type<?> existing = BY_QNAME.get(qname);
    if (existing != null) {
      return (Type<Record>) existing;
    }
    return new Type<>(NEXT_RECORD_TYPE_ID.getAndIncrement(), qname.getLocalPart(), qname, Record.class, null,
        Collections.unmodifiableList(new ArrayList<>(Arrays.asList(fieldNames))));
  }

  /** Registers a record type under its own id, or returns the one registered by that name. */
  @SuppressWarnings("unchecked")
  public static synchronized Type<Record> registerRecordType(Long id, QName qname, String... fieldNames) {
    Type<?> existing = BY_QNAME.get(qname);
    return existing != null ? (Type<Record>) existing : new Type<>(id, qname.getLocalPart(), qname, Record.class,
        null, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(fieldNames))));
  }

  /** Gives the engine the types that are not registered yet, such as a bundle's designer types. */
  public interface TypeProvider {
    Type<?> getType(Long id);

    Type<?> getType(QName qname);
  }

  /** The provider that getType asks for a type it does not hold; null for none. */
  public static void setTypeProvider(TypeProvider provider) {
    typeProvider = provider;
  }

  @SuppressWarnings("unchecked")
  public static <T> Type<T> getType(Long id) {
    Type<?> type = id == null ? null : BY_ID.get(id);
    TypeProvider provider = typeProvider;
    return (Type<T>) (type == null && id != null && provider != null ? provider.getType(id) : type);
  }

  public static <T> Type<T> getType(Integer id) {
    return id == null ? null : getType(id.longValue());
  }

  /** The type of that name; an unknown name is registered as a record type whose fields come with its values. */
  @SuppressWarnings("unchecked")
  public static <T> Type<T> getType(QName qname) {
    TypeProvider provider = typeProvider;
    Type<?> provided = provider == null || BY_QNAME.containsKey(qname) ? null : provider.getType(qname);
    return (Type<T>) (provided != null ? provided : registerRecordType(qname));
  }

  /** Reads a type name as {@code {namespace}Name} or a plain system type name. */
  public static QName getQualifiedName(String typeName) {
    return typeName.startsWith("{") ? QName.valueOf(typeName) : new QName(SYSTEM_NAMESPACE, typeName);
  }

  public static Value<Integer> getBooleanValue(boolean b) {
    return b ? Value.TRUE : Value.FALSE;
  }

  public Long getTypeId() {
    return id;
  }

  public String getTypeName() {
    return name;
  }

  public boolean isListType() {
    return elementType != null;
  }

  public boolean isRecordType() {
    return storage == Record.class;
  }

  /** The fields of a record type, each typed as the record type named after its type and field. */
  public Property[] getInstanceProperties() {
    Property[] properties = new Property[keys.size()];
    for (int i = 0; i < properties.length; i++) {
      properties[i] = new Property(keys.get(i), getType(new QName(qname.getNamespaceURI(), qname.getLocalPart() + keys.get(i))));
    }
    return properties;
  }

  /** A field of a record type. */
  public static final class Property {
    private final String name;
    private final Type<?> type;

    Property(String name, Type<?> type) {
      this.name = name;
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public Type<?> getType() {
      return type;
    }
  }

  /** The field names of a record type. */
  public List<String> keys() {
    return keys;
  }

  @SuppressWarnings("unchecked")
  public synchronized <L> Type<L> listOf() {
    if (listType == null) {
      listOf(id + 1_000_000L);
    }
    return (Type<L>) listType;
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  public Value<T> getNull() {
    return nullValue();
  }

  /** Converts a value to this type and returns its storage. */
  public Object castStorage(Value<?> value, Session session) {
    return cast(value, session).getValue();
  }

  /** Converts a value to this type: variants are unwrapped, scalars are wrapped in a list and texts are read. */
  @SuppressWarnings("unchecked")
  public Value<T> cast(Value<?> value, Session session) {
    if (value == null) {
      return nullValue();
    }
    Value<?> v = value.getRuntimeValue();
    Object storage = v.getValue();
    if (v.getType() == this || storage == null) {
      return new Value<>(this, (T) storage);
    }
    if (isListType()) {
      Object[] items = storage.getClass().isArray() ? toObjects(storage) : new Object[] {storage};
      Object array = Array.newInstance(this.storage.getComponentType(), items.length);
      for (int i = 0; i < items.length; i++) {
        Value<?> item = items[i] instanceof Variant ? ((Variant) items[i]).getRuntimeValue() : Value.of(items[i]);
        Array.set(array, i, elementType.cast(item, session).getValue());
      }
      return new Value<>(this, (T) array);
    }
    if (this == STRING) {
      return new Value<>(this, (T) v.toString());
    }
    if (this == INTEGER || this == BOOLEAN) {
      Object n = storage instanceof Number ? Integer.valueOf(((Number) storage).intValue())
          : storage instanceof Boolean ? (((Boolean) storage) ? BOOLEAN_TRUE : BOOLEAN_FALSE)
          : this == BOOLEAN ? ("true".equalsIgnoreCase(storage.toString()) ? BOOLEAN_TRUE : BOOLEAN_FALSE) : Integer.valueOf(storage.toString().trim());
      return new Value<>(this, (T) n);
    }
    if (this == DOUBLE) {
      return new Value<>(this, (T) Double.valueOf(storage.toString()));
    }
    if (this == VARIANT) {
      return new Value<>(this, (T) new Variant(v));
    }
    if (this == DICTIONARY && storage instanceof Map) {
      return new Value<>(this, (T) new Dictionary((Map<String, ?>) storage));
    }
    return new Value<>(this, (T) storage);
  }

  /**
   * Reads JSON as this type's storage: an object is a map, a list of objects (or an empty list) a
   * list of maps, a list of texts a list of texts, any other list a list of variants; whole numbers
   * that fit an integer are integers, true and false booleans. A value of another kind is returned
   * as it is.
   */
  public Object fromJson(String json) {
    try {
      return cast(jsonValue(new ObjectMapper().readTree(json)), null).getValue();
    } catch (IOException e) {
      throw new IllegalArgumentException("Not JSON: " + e.getMessage(), e);
    }
  }

  private static Value<?> jsonValue(JsonNode node) {
    if (node.isObject()) {
      Map<String, Value> entries = new LinkedHashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> fields = node.getFields(); fields.hasNext();) {
        Map.Entry<String, JsonNode> field = fields.next();
        entries.put(field.getKey(), jsonValue(field.getValue()));
      }
      return MAP.valueOf(ImmutableDictionary.of(entries));
    }
    if (node.isArray()) {
      List<Value<?>> items = new ArrayList<>();
      node.forEach(item -> items.add(jsonValue(item)));
      Type<?> itemType = items.isEmpty() ? MAP : items.get(0).getType();
      boolean same = items.stream().allMatch(item -> item.getType() == itemType);
      Type<?> listType = !same ? LIST_OF_VARIANT : itemType == MAP ? LIST_OF_MAP
          : itemType == STRING ? LIST_OF_STRING : LIST_OF_VARIANT;
      return listType.cast(LIST_OF_VARIANT.valueOf(items.stream().map(Variant::new).toArray(Variant[]::new)), null);
    }
    if (node.isTextual()) {
      return STRING.valueOf(node.getTextValue());
    }
    if (node.isBoolean()) {
      return getBooleanValue(node.getBooleanValue());
    }
    if (node.isInt()) {
      return INTEGER.valueOf(node.getIntValue());
    }
    return node.isNumber() ? DOUBLE.valueOf(node.getDoubleValue()) : NULL.nullValue();
  }

  static Object[] toObjects(Object array) {
    Object[] out = new Object[Array.getLength(array)];
    for (int i = 0; i < out.length; i++) {
      out[i] = Array.get(array, i);
    }
    return out;
  }

  private Object writeReplace() throws ObjectStreamException {
    return new Ref(id, qname, keys.toArray(new String[0]));
  }

  /** The serialized form of a type: its id, and for a record type its name and fields. */
  private static final class Ref implements Serializable {
    private final Long id;
    private final QName qname;
    private final String[] keys;

    Ref(Long id, QName qname, String[] keys) {
      this.id = id;
      this.qname = qname;
      this.keys = keys;
    }

    private Object readResolve() {
      Type<?> type = BY_ID.get(id);
      return type != null ? type : registerRecordType(qname, keys);
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
