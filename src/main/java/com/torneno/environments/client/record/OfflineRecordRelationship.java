/*
 * Reads one relationship entry from a dictionary of portable values into four final fields, and
 * builds RecordRelationshipData from them whenever asked. Instances come only from the static of
 * method, since the constructor is private.
 */
package com.torneno.environments.client.record;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.portable.Value;

/**
 * Relationship entry of an offline record type, read from one dictionary and turned into
 * RecordRelationshipData on demand.
 */
final class OfflineRecordRelationship {
  private final String uuid;
  private final String name;
  private final String targetRecordTypeUuid;
  private final boolean isNToMany;

  private OfflineRecordRelationship(String uuid, String name, String targetRecordTypeUuid, boolean isNToMany) {
    this.uuid = uuid;
    this.name = name;
    this.targetRecordTypeUuid = targetRecordTypeUuid;
    this.isNToMany = isNToMany;
  }

  public static OfflineRecordRelationship of(ImmutableDictionary relationship) {
    String uuid = relationship.get("recordRelationshipUuid").toString();
    String name = relationship.get("recordRelationshipName").toString();
    // Each string field is the toString of the stored value, so whatever type the dictionary holds
    // under these keys is converted as is.
    String targetRecordTypeUuid = relationship.get("recordRelationshipTargetRecordUuid").toString();

    Value<?> isNToManyValue = relationship.get("recordRelationshipIsNToMany");
    // A null recordRelationshipIsNToMany value reads as false. The three keys above get no null
    // check.
    boolean isNToMany = isNToManyValue != null && isNToManyValue.booleanValue();

    return new OfflineRecordRelationship(uuid, name, targetRecordTypeUuid, isNToMany);
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  /**
   * OfflineRecordType keys its relationship map by this uuid, so two entries sharing a uuid make
   * its Collectors.toMap throw.
   */
  public String getUuid() {
    return uuid;
  }

  public RecordRelationshipData getRecordRelationshipData() {
    // Builds a new RecordRelationshipData on every call; the stored name goes in as
    // relationshipName.
    return RecordRelationshipData.builder()
        .relationshipName(name)
        .uuid(uuid)
        .targetRecordTypeUuid(targetRecordTypeUuid)
        .isNToMany(isNToMany)
        .build();
  }
}
