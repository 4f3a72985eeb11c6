/*
 * Answers record type queries from an offline repository by forwarding each call to it. Each
 * AsAdmin variant calls its plain counterpart, so both run the same lookup with no separate
 * permission path. The map-key query combines the field and relationship lookups, and two queries
 * are not supported at all.
 */
package com.torneno.environments.client.record;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Arrays;
import java.util.stream.Stream;

public class OfflineRecordTypeFacade implements PortableRecordTypeFacade {

  private final OfflineRecordDataRepository offlineRecordDataRepository;

  public OfflineRecordTypeFacade(OfflineRecordDataRepository offlineRecordDataRepository) {
    this.offlineRecordDataRepository = offlineRecordDataRepository;
  }

  @Override
  public String getRecordNameByUuid(String uuid) {
    // A missing record type yields null here. The field and relationship getters instead let
    // ObjectNotFoundException propagate to the caller.
    try {
      return offlineRecordDataRepository.getRecordType(uuid).getName();
    } catch (ObjectNotFoundException e) {
      return null;
    }
  }

  @Override
  public String getRecordNameByUuidAsAdmin(String uuid) {
    return getRecordNameByUuid(uuid);
  }

  @Override
  public RecordFieldData[] getRecordFieldsData(String recordTypeUuid) throws ObjectNotFoundException {
    return offlineRecordDataRepository.getRecordFields(recordTypeUuid);
  }

  @Override
  public RecordFieldData[] getRecordFieldsDataAsAdmin(String recordTypeUuid) throws ObjectNotFoundException {
    return getRecordFieldsData(recordTypeUuid);
  }

  @Override
  public RecordRelationshipData[] getRecordRelationshipsData(String recordUuid) throws ObjectNotFoundException {
    return offlineRecordDataRepository.getRecordRelationships(recordUuid);
  }

  @Override
  public RecordRelationshipData[] getRecordRelationshipsDataAsAdmin(String recordUuid) throws ObjectNotFoundException {
    return getRecordRelationshipsData(recordUuid);
  }

  @Override
  public RecordMapKeyData[] getRecordMapKeyDataAsAdmin(String recordUuid) throws ObjectNotFoundException {
    // The same UUID is used for both lookups, and if either throws ObjectNotFoundException no
    // array is returned. Fields come first, then relationships: 2 fields and 1 relationship give 3
    // entries, with the fields at indexes 0 and 1.
    RecordFieldData[] recordFieldData = getRecordFieldsData(recordUuid);
    RecordRelationshipData[] recordRelationshipData = getRecordRelationshipsData(recordUuid);
    return Stream.concat(
          Arrays.stream(recordFieldData),
          Arrays.stream(recordRelationshipData))
          .toArray(RecordMapKeyData[]::new);
  }

  @Override
  public RecordMapKeyData[] getRecordMapKeyData(String recordTypeUuid) {
    // Throws on every call, so only the AsAdmin form returns map keys from this facade.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getRecordTypeUuidById(Long id) {
    throw new UnsupportedOperationException();
  }

}
