/*
 * Keeps record type metadata in memory for offline evaluation and answers field and relationship
 * lookups against it. Types are registered with addRecordType, keyed by uuid, and removed together
 * with clear. Lookups that take a relationship path walk it one segment at a time: each segment
 * names a relationship on the current type, whose target type becomes the base for the rest of the
 * path, until the path is empty and the final field or relationship is read. Any missing type,
 * field or relationship is logged at debug level and raised as ObjectNotFoundException.
 */
package com.torneno.environments.client.record;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordTypeData;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository for storing Record Type data in-memory while in offline mode.
 */
public class OfflineRecordDataRepository {

  private static final Logger LOG = LoggerFactory.getLogger(OfflineRecordDataRepository.class);
  /**
   * Maps record type uuid to its parsed form; only addRecordType fills it and only clear empties
   * it, so every lookup depends on the types registered beforehand.
   */
  private final Map<String, OfflineRecordType> uuidToRecordTypes;

  public OfflineRecordDataRepository() {
    this.uuidToRecordTypes = new HashMap<>();
  }

  /**
   * Parses the dictionary into an OfflineRecordType and stores it under that type's own uuid;
   * registering a second type with the same uuid replaces the first.
   */
  public void addRecordType(ImmutableDictionary recordType) {
    OfflineRecordType offlineRecordType = OfflineRecordType.of(recordType);
    uuidToRecordTypes.put(offlineRecordType.getUuid(), offlineRecordType);
  }

  /**
   * Returns the stored type's data, or throws with the type-not-found code and the uuid as the
   * message argument when nothing is registered under that uuid.
   */
  public RecordTypeData getRecordType(String uuid) throws ObjectNotFoundException {
    OfflineRecordType offlineRecordType = uuidToRecordTypes.get(uuid);
    if (offlineRecordType != null) {
      return offlineRecordType.getRecordTypeData();
    }
    LOG.debug(
        "Record type not found. Record type uuid: {}",
        uuid);
    throw new ObjectNotFoundException(
        uuid, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES,
        new Object[]{uuid});
  }

  public void clear() {
    uuidToRecordTypes.clear();
  }

  /**
   * With a null or empty path the field is looked up directly on the base type; otherwise
   * resolution goes to getNestedRecordField, which calls back here with a shorter path. For
   * example, field f with path [a, b] on type T follows relationship a on T to type U, then
   * relationship b on U to type V, and finally reads f on V.
   */
  public RecordFieldData getRecordField(String recordFieldIdentifier,
                                        String baseRecordTypeUuid,
                                        List<String> relationshipPath) throws ObjectNotFoundException {
    OfflineRecordType offlineRecordType = uuidToRecordTypes.get(baseRecordTypeUuid);
    if (offlineRecordType == null) {
      LOG.debug(
          "Cannot get record field because the record type could not be found. Record type uuid: {}. Record field identifier: {}",
          baseRecordTypeUuid,
          recordFieldIdentifier);
      throw new ObjectNotFoundException(
          baseRecordTypeUuid, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES,
          new Object[]{baseRecordTypeUuid});
    }
    // An empty path ends the recursion, so the field identifier is matched only on the type
    // reached last.
    if (relationshipPath == null || relationshipPath.isEmpty()) {
      OfflineRecordField offlineRecordField = offlineRecordType.getIdentifiersToFields().get(recordFieldIdentifier);
      if (offlineRecordField == null) {
        LOG.debug(
            "Cannot get record field because the field could not be found on the record type. Record type uuid: {}. Record field identifier: {}",
            baseRecordTypeUuid,
            recordFieldIdentifier);
        // A missing field uses a different error code from a missing type, so callers can tell the
        // two apart.
        throw new ObjectNotFoundException(
            recordFieldIdentifier, ErrorCode.RECORD_MAP_INDEX_INVALID_FIELD,
            new Object[]{recordFieldIdentifier});
      }
      return offlineRecordField.getRecordFieldData();
    }
    return getNestedRecordField(
        recordFieldIdentifier,
        baseRecordTypeUuid,
        relationshipPath,
        offlineRecordType);
  }

  /**
   * Consumes the first path segment as a relationship identifier on the current type and recurses
   * with the rest; each call shortens the path by one, so the recursion depth equals the path
   * length.
   */
  private RecordFieldData getNestedRecordField(String recordFieldIdentifier,
                                               String baseRecordTypeUuid,
                                               List<String> relationshipPath,
                                               OfflineRecordType offlineRecordType) throws ObjectNotFoundException {
    String currentRelationshipPathSegment = relationshipPath.get(0);
    OfflineRecordRelationship offlineRecordRelationship = offlineRecordType.getIdentifiersToRelationships()
        .get(currentRelationshipPathSegment);
    if (offlineRecordRelationship == null) {
      LOG.debug(
          "Cannot get record field because the relationship could not be found on the record type. "
              + "Record type uuid: {}. Relationship identifier: {}. Record field identifier: {}",
          baseRecordTypeUuid,
          currentRelationshipPathSegment,
          recordFieldIdentifier);
      throw new ObjectNotFoundException(
          currentRelationshipPathSegment, ErrorCode.RECORD_MAP_INDEX_INVALID_RELATIONSHIP,
          new Object[]{currentRelationshipPathSegment});
    }
    // subList gives a view of the remaining segments without copying; if the relationship's target
    // type is not registered, the next getRecordField call throws the type-not-found error for
    // that target uuid.
    List<String> remainingRelationshipPath = relationshipPath.subList(1, relationshipPath.size());
    return getRecordField(
        recordFieldIdentifier,
        offlineRecordRelationship.getTargetRecordTypeUuid(),
        remainingRelationshipPath);
  }

  /**
   * Builds one RecordFieldData per field stored directly on the type, with no relationship
   * traversal; a type with no fields yields an empty array.
   */
  public RecordFieldData[] getRecordFields(String baseRecordTypeUuid) throws ObjectNotFoundException {
    OfflineRecordType offlineRecordType = uuidToRecordTypes.get(baseRecordTypeUuid);
    if (offlineRecordType == null) {
      LOG.debug("Cannot get record fields because the record type could not be found. Record type uuid: {}",
          baseRecordTypeUuid);
      throw new ObjectNotFoundException(
          baseRecordTypeUuid, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES,
          new Object[]{baseRecordTypeUuid});
    }
    return offlineRecordType.getIdentifiersToFields()
        .values()
        .stream()
        .map(OfflineRecordField::getRecordFieldData)
        .toArray(RecordFieldData[]::new);
  }

  /**
   * Mirrors getRecordField: the path is walked first, and the requested relationship is looked up,
   * in the same relationship map used for path segments, only on the type at the end of it.
   */
  public RecordRelationshipData getRecordRelationship(String recordRelationshipUuid,
                                                      String baseRecordTypeUuid,
                                                      List<String> relationshipPath) throws ObjectNotFoundException {
    OfflineRecordType offlineRecordType = uuidToRecordTypes.get(baseRecordTypeUuid);
    if (offlineRecordType == null) {
      LOG.debug(
          "Cannot get record relationship because the record type could not be found. "
              + "Record type uuid: {}. Record relationship uuid: {}",
          baseRecordTypeUuid,
          recordRelationshipUuid);
      throw new ObjectNotFoundException(
          baseRecordTypeUuid, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES,
          new Object[]{baseRecordTypeUuid});
    }

    // Unlike getRecordField, the nested case is tested first; a null or empty path falls through
    // to the direct lookup below.
    if (relationshipPath != null && !relationshipPath.isEmpty()) {
      return getNestedRecordRelationship(
          recordRelationshipUuid,
          baseRecordTypeUuid,
          relationshipPath,
          offlineRecordType);
    }

    OfflineRecordRelationship offlineRecordRelationship = offlineRecordType.getIdentifiersToRelationships()
        .get(recordRelationshipUuid);
    if (offlineRecordRelationship == null) {
      LOG.debug(
          "Cannot get record relationship because the relationship could not be found on the record type. "
              + "Record type uuid: {}. Record relationship uuid: {}",
          baseRecordTypeUuid,
          recordRelationshipUuid);
      throw new ObjectNotFoundException(
          recordRelationshipUuid, ErrorCode.RECORD_MAP_INDEX_INVALID_RELATIONSHIP,
          new Object[]{recordRelationshipUuid});
    }

    return offlineRecordRelationship.getRecordRelationshipData();
  }

  private RecordRelationshipData getNestedRecordRelationship(String recordRelationshipUuid,
                                                             String baseRecordTypeUuid,
                                                             List<String> relationshipPath,
                                                             OfflineRecordType offlineRecordType)
      throws ObjectNotFoundException {

    // Same step as getNestedRecordField: the first segment must be a relationship on the current
    // type, and its target type becomes the base for the remaining path.
    String currentRelationshipPathSegment = relationshipPath.get(0);
    OfflineRecordRelationship offlineRecordRelationship = offlineRecordType.getIdentifiersToRelationships()
        .get(currentRelationshipPathSegment);
    if (offlineRecordRelationship == null) {
      LOG.debug(
          "Cannot get record relationship because relationship path could not be found on the record type. "
              + "Record type uuid: {}. Record relationship uuid: {}",
          baseRecordTypeUuid,
          currentRelationshipPathSegment);
      throw new ObjectNotFoundException(
          currentRelationshipPathSegment, ErrorCode.RECORD_MAP_INDEX_INVALID_RELATIONSHIP,
          new Object[]{currentRelationshipPathSegment});
    }

    List<String> remainingRelationshipPath = relationshipPath.subList(1, relationshipPath.size());
    // Example: relationship r with path [a] on type T follows a to type U and then returns r as
    // defined on U, not on T.
    return getRecordRelationship(
        recordRelationshipUuid,
        offlineRecordRelationship.getTargetRecordTypeUuid(),
        remainingRelationshipPath);
  }

  /**
   * Like getRecordFields, but for relationships.
   */
  public RecordRelationshipData[] getRecordRelationships(String recordTypeUuid) throws ObjectNotFoundException {
    OfflineRecordType offlineRecordType = uuidToRecordTypes.get(recordTypeUuid);
    if (offlineRecordType == null) {
      LOG.debug("Cannot get record relationships because the record type could not be found. Record type uuid: {}",
          recordTypeUuid);
      throw new ObjectNotFoundException(
          recordTypeUuid, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES,
          new Object[]{recordTypeUuid});
    }
    return offlineRecordType.getIdentifiersToRelationships()
        .values()
        .stream()
        .map(OfflineRecordRelationship::getRecordRelationshipData)
        .toArray(RecordRelationshipData[]::new);
  }
}
