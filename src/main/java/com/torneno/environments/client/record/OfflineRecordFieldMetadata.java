/*
 * Parses one field metadata dictionary into strings and rebuilds it as RecordFieldMetadata; the id
 * is parsed to a number at construction, while the metadata type stays a string until
 * getRecordFieldMetadata parses it.
 */
package com.torneno.environments.client.record;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.expr.portable.Value;

/**
 * Class to hold offline Record Field Metadata data
 */
final class OfflineRecordFieldMetadata {
  private final Long id;
  private final String uuid;
  private final String metadataType;
  private final String metadataTypeName;
  private final String metadataExpression;
  private final String metadataObjectUuid;

  private OfflineRecordFieldMetadata(Long id,
                             String uuid,
                             String metadataType,
                             String metadataTypeName,
                             String metadataExpression,
                             String metadataObjectUuid) {
    this.id = id;
    this.uuid = uuid;
    this.metadataType = metadataType;
    this.metadataTypeName = metadataTypeName;
    this.metadataExpression = metadataExpression;
    this.metadataObjectUuid = metadataObjectUuid;
  }

  public static OfflineRecordFieldMetadata of(ImmutableDictionary metadata) {
    String id = getFieldMetadataValue(metadata,"recordFieldMetadataId");
    String uuid = getFieldMetadataValue(metadata,"recordFieldMetadataUuid");
    String metadataType = getFieldMetadataValue(metadata,"recordFieldMetadataType");
    String metadataTypeName = getFieldMetadataValue(metadata,"recordFieldMetadataTypeName");
    String metadataExpression = getFieldMetadataValue(metadata,"recordFieldMetadataExpression");
    String metadataObjectUuid = getFieldMetadataValue(metadata,"recordFieldMetadataObjectUuid");

    // The id entry must be a numeric string: a missing entry becomes an empty string and
    // Long.parseLong then throws NumberFormatException, which propagates out of
    // OfflineRecordField.of and stops the whole field from being built.
    return new OfflineRecordFieldMetadata(
        Long.parseLong(id), uuid, metadataType, metadataTypeName, metadataExpression, metadataObjectUuid);
  }

  public RecordFieldMetadata getRecordFieldMetadata() {
    // The metadata type is parsed on each call, so a non-numeric type surfaces here rather than
    // during parsing; arguments go in the order id, uuid, type, object uuid, expression, type
    // name.
    return new RecordFieldMetadata(
        id,
        uuid,
        Long.parseLong(metadataType),
        metadataObjectUuid,
        metadataExpression,
        metadataTypeName);
  }

  /**
   * Same rule as in OfflineRecordField: absent or null values become the empty string.
   */
  private static String getFieldMetadataValue(ImmutableDictionary metadata, String key) {
    Value<?> fieldValue = metadata.get(key);
    if (!Value.isNull(fieldValue)) {
      return fieldValue.toString();
    }
    return "";
  }
}
