// Stand-in for the platform's class: the data of a relationship from one record type to another, made by its builder.
package com.torneno.core.data;

public class RecordRelationshipData extends RecordMapKeyData {
  private final String relationshipName;
  private final String targetRecordTypeUuid;
  private final boolean isNToMany;

  private RecordRelationshipData(String uuid, String relationshipName, String targetRecordTypeUuid, boolean isNToMany) {
    super(uuid);
    this.relationshipName = relationshipName;
    this.targetRecordTypeUuid = targetRecordTypeUuid;
    this.isNToMany = isNToMany;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getRelationshipName() {
    return relationshipName;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  public static final class Builder {
    private String relationshipName;
    private String uuid;
    private String targetRecordTypeUuid;
    private boolean isNToMany;

    public Builder relationshipName(String relationshipName) {
      this.relationshipName = relationshipName;
      return this;
    }

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder targetRecordTypeUuid(String targetRecordTypeUuid) {
      this.targetRecordTypeUuid = targetRecordTypeUuid;
      return this;
    }

    public Builder isNToMany(boolean isNToMany) {
      this.isNToMany = isNToMany;
      return this;
    }

    public RecordRelationshipData build() {
      return new RecordRelationshipData(uuid, relationshipName, targetRecordTypeUuid, isNToMany);
    }
  }
}
