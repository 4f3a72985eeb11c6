// Stand-in for the platform's class: the data of a record field, made by its builder.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

import java.util.List;

public class RecordFieldData extends RecordMapKeyData {
  private final String fieldName;
  private final String queryInfo;
  private final Type<?> type;
  private final Type<?> topType;
  private final List<RecordFieldMetadata> fieldMetadataList;
  private final String storedDisplayName;
  private final String description;

  private RecordFieldData(RecordFieldDataBuilder b) {
    super(b.recordFieldUuid);
    fieldName = b.fieldName;
    queryInfo = b.queryInfo;
    type = b.type;
    topType = b.topType;
    fieldMetadataList = b.fieldMetadataList;
    storedDisplayName = b.storedDisplayName;
    description = b.description;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Type<?> getType() {
    return type;
  }

  public static final class RecordFieldDataBuilder {
    private String fieldName;
    private String recordFieldUuid;
    private String queryInfo;
    private Type<?> type;
    private Type<?> topType;
    private List<RecordFieldMetadata> fieldMetadataList;
    private String storedDisplayName;
    private String description;

    public static RecordFieldDataBuilder init() {
      return new RecordFieldDataBuilder();
    }

    public RecordFieldDataBuilder fieldName(String fieldName) {
      this.fieldName = fieldName;
      return this;
    }

    public RecordFieldDataBuilder recordFieldUuid(String recordFieldUuid) {
      this.recordFieldUuid = recordFieldUuid;
      return this;
    }

    public RecordFieldDataBuilder queryInfo(String queryInfo) {
      this.queryInfo = queryInfo;
      return this;
    }

    public RecordFieldDataBuilder type(Type<?> type) {
      this.type = type;
      return this;
    }

    public RecordFieldDataBuilder topType(Type<?> topType) {
      this.topType = topType;
      return this;
    }

    public RecordFieldDataBuilder fieldMetadataList(List<RecordFieldMetadata> fieldMetadataList) {
      this.fieldMetadataList = fieldMetadataList;
      return this;
    }

    public RecordFieldDataBuilder storedDisplayName(String storedDisplayName) {
      this.storedDisplayName = storedDisplayName;
      return this;
    }

    public RecordFieldDataBuilder description(String description) {
      this.description = description;
      return this;
    }

    public RecordFieldData build() {
      return new RecordFieldData(this);
    }
  }
}
