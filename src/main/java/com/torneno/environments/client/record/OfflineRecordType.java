/*
 * Builds a view of a record type from a dictionary and indexes its fields and relationships by
 * UUID, so a later lookup can go straight to one entry. The static factory reads the scalar keys
 * first. It then converts each nested dictionary array with the field and relationship factories.
 * The getters hand out the resulting maps exactly as stored.
 */
package com.torneno.environments.client.record;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordTypeData;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

final class OfflineRecordType {
  private final String uuid;
  private final String name;
  private final Long id;
  private final Map<String, OfflineRecordField> identifiersToFields;
  private final Map<String, OfflineRecordRelationship> identifiersToRelationships;

  private OfflineRecordType(String uuid, String name, Long id, Map<String, OfflineRecordField> identifiersToFields, Map<String, OfflineRecordRelationship> identifiersToRelationships) {
    this.uuid = uuid;
    this.name = name;
    this.id = id;
    this.identifiersToFields = identifiersToFields;
    this.identifiersToRelationships = identifiersToRelationships;
  }

  /**
   * The three scalar keys are read with no null checks. Either array key may be null, and a null
   * array leaves that map empty instead of failing.
   */
  public static OfflineRecordType of(ImmutableDictionary recordType) {
    String uuid = recordType.get("recordTypeUuid").toString();
    String name = recordType.get("recordTypeName").toString();
    Long id = recordType.get("recordTypeId").longValue();

    Map<String, OfflineRecordField> identifiersToFields = new HashMap<>();
    Value<?> fieldsValue = recordType.get("recordTypeFields");
    if (!Value.isNull(fieldsValue)) {
      // Each entry is converted by OfflineRecordField.of and keyed by its UUID. Collectors.toMap
      // throws IllegalStateException when two fields share a UUID, so a duplicate fails the whole
      // conversion instead of overwriting the earlier entry.
      ImmutableDictionary[] fields = (ImmutableDictionary[])fieldsValue.getValue();
      identifiersToFields = Arrays.stream(fields).map(OfflineRecordField::of)
          .collect(Collectors.toMap(OfflineRecordField::getUuid, Function.identity()));
    }

    Map<String, OfflineRecordRelationship> identifiersToRelationships = new HashMap<>();
    Value<?> relationshipsValue = recordType.get("recordTypeRelationships");
    if (!Value.isNull(relationshipsValue)) {
      // Relationships are keyed by UUID in the same way, so two relationships with one UUID also
      // throw IllegalStateException.
      ImmutableDictionary[] relationships = (ImmutableDictionary[])relationshipsValue.getValue();
      identifiersToRelationships = Arrays.stream(relationships).map(OfflineRecordRelationship::of)
          .collect(Collectors.toMap(OfflineRecordRelationship::getUuid, Function.identity()));
    }
    return new OfflineRecordType(uuid, name, id, identifiersToFields, identifiersToRelationships);
  }

  public String getUuid() {
    return uuid;
  }

  public Map<String, OfflineRecordField> getIdentifiersToFields() {
    return identifiersToFields;
  }

  public Map<String, OfflineRecordRelationship> getIdentifiersToRelationships() {
    return identifiersToRelationships;
  }

  /**
   * Only the name and id are carried into the result.
   */
  public RecordTypeData getRecordTypeData() {
    return RecordTypeData.Builder.init().name(name).id(id).build();
  }
}
