/*
 * Converts a record field described by a dictionary into RecordFieldData. The factory reads the
 * field's string entries and its metadata list, the constructor turns the type name into a QName
 * and each metadata entry into RecordFieldMetadata, and getRecordFieldData assembles the result.
 */
package com.torneno.environments.client.record;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Class to hold offline Record Field data
 */
final class OfflineRecordField {
  private final String uuid;
  private final String name;
  private final QName typename;
  private final List<RecordFieldMetadata> recordFieldMetadataList;
  private final String displayName;
  private final String description;

  private OfflineRecordField(String uuid,
                             String name,
                             String typename,
                             String displayName,
                             String description,
                             List<OfflineRecordFieldMetadata> offlineRecordFieldMetadataList) {
    this.uuid = uuid;
    this.name = name;
    // The type name is resolved once here; getRecordFieldData then looks up the Type from this
    // QName on each call.
    this.typename = Type.getQualifiedName(typename);
    this.displayName = displayName;
    this.description = description;
    this.recordFieldMetadataList = offlineRecordFieldMetadataList.stream()
        .map(OfflineRecordFieldMetadata::getRecordFieldMetadata)
        .collect(Collectors.toList());
  }

  public static OfflineRecordField of(ImmutableDictionary field) {
    String uuid = getFieldValue(field, "recordFieldUuid");
    String name = getFieldValue(field, "recordFieldName");
    String typename = getFieldValue(field, "recordFieldType");
    String description = getFieldValue(field, "recordFieldDescription");
    String displayName = getFieldValue(field, "recordFieldDisplayName");

    Value<?> recordFieldMetadata = field.get("recordFieldMetadataList");
    List<OfflineRecordFieldMetadata> offlineRecordFieldMetadataList = new ArrayList<>();
    // A null metadata entry leaves an empty list, so the field is built with no metadata rather
    // than failing; a non-null entry must hold an ImmutableDictionary array or the cast throws.
    if (!Value.isNull(recordFieldMetadata)) {
      ImmutableDictionary[] fieldMetadataDictionary = (ImmutableDictionary[]) recordFieldMetadata.getValue();
      offlineRecordFieldMetadataList = Arrays.stream(fieldMetadataDictionary)
          .map(OfflineRecordFieldMetadata::of)
          .collect(Collectors.toList());
    }

    return new OfflineRecordField(
        uuid, name, typename, displayName, description, offlineRecordFieldMetadataList);
  }

  public String getUuid() {
    return uuid;
  }

  public RecordFieldData getRecordFieldData() {
    // The field uuid serves both as the record field uuid and as the query info, and the same
    // resolved type is given as both type and top type.
    return RecordFieldData.RecordFieldDataBuilder
        .init()
        .fieldName(name)
        .recordFieldUuid(uuid)
        .queryInfo(uuid)
        .type(Type.getType(typename))
        .topType(Type.getType(typename))
        .fieldMetadataList(recordFieldMetadataList)
        .storedDisplayName(displayName)
        .description(description)
        .build();
  }

  /**
   * Missing or null entries become the empty string, so a field without a description or display
   * name still builds, with an empty string in that slot.
   */
  private static String getFieldValue(ImmutableDictionary field, String key) {
    Value<?> fieldValue = field.get(key);
    if (!Value.isNull(fieldValue)) {
      return fieldValue.toString();
    }
    return "";
  }
}
