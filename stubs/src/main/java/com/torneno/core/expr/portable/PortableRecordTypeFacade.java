// Stand-in for the platform's class: read access to record types, their fields and relationships, by uuid.
package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.exceptions.ObjectNotFoundException;

public interface PortableRecordTypeFacade {
  String getRecordNameByUuid(String uuid);

  String getRecordNameByUuidAsAdmin(String uuid);

  RecordFieldData[] getRecordFieldsData(String recordTypeUuid) throws ObjectNotFoundException;

  RecordFieldData[] getRecordFieldsDataAsAdmin(String recordTypeUuid) throws ObjectNotFoundException;

  RecordRelationshipData[] getRecordRelationshipsData(String recordUuid) throws ObjectNotFoundException;

  RecordRelationshipData[] getRecordRelationshipsDataAsAdmin(String recordUuid) throws ObjectNotFoundException;

  RecordMapKeyData[] getRecordMapKeyDataAsAdmin(String recordUuid) throws ObjectNotFoundException;

  RecordMapKeyData[] getRecordMapKeyData(String recordTypeUuid) throws ObjectNotFoundException;

  String getRecordTypeUuidById(Long id);
}
