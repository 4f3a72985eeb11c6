// Stand-in for the platform's class: one metadata entry of a record field.
package com.torneno.core.data;

public class RecordFieldMetadata {
  private final Long id;
  private final String uuid;
  private final long metadataType;
  private final String objectUuid;
  private final String expression;
  private final String typeName;

  public RecordFieldMetadata(Long id, String uuid, long metadataType, String objectUuid, String expression,
      String typeName) {
    this.id = id;
    this.uuid = uuid;
    this.metadataType = metadataType;
    this.objectUuid = objectUuid;
    this.expression = expression;
    this.typeName = typeName;
  }
}
