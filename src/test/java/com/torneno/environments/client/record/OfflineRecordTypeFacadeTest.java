/*
 * Tests an in-memory record-type store filled from JSON maps, and the facade that reads from it by
 * uuid. The first test checks names, fields, relationships and map keys, and a field lookup that
 * follows a relationship path into the related type. The second pins how missing uuids fail: some
 * lookups give null, others throw ObjectNotFoundException, and some lookups throw
 * UnsupportedOperationException even for a known type.
 */
package com.torneno.environments.client.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.List;

import org.junit.jupiter.api.Test;

class OfflineRecordTypeFacadeTest {
  /**
   * Order has one Integer field and one relationship whose target is rt-customer, so its map keys
   * come out as the field uuid and then the relationship uuid.
   */
  private static final String ORDER = """
      {"recordTypeUuid": "rt-order", "recordTypeName": "Order", "recordTypeId": 11,
       "recordTypeFields": [{"recordFieldUuid": "f-total", "recordFieldName": "total", "recordFieldType": "Integer",
         "recordFieldMetadataList": [{"recordFieldMetadataId": 1, "recordFieldMetadataType": 2}]}],
       "recordTypeRelationships": [{"recordRelationshipUuid": "rel-customer", "recordRelationshipName": "customer",
         "recordRelationshipTargetRecordUuid": "rt-customer", "recordRelationshipIsNToMany": false}]}""";
  /**
   * Customer holds only the name field, which the tests reach from Order through the customer
   * relationship.
   */
  private static final String CUSTOMER = """
      {"recordTypeUuid": "rt-customer", "recordTypeName": "Customer", "recordTypeId": 12,
       "recordTypeFields": [{"recordFieldUuid": "f-name", "recordFieldName": "name", "recordFieldType": "Text"}]}""";

  @Test
  void answersRecordTypesFieldsAndRelationshipsByUuid() throws Exception {
    OfflineRecordDataRepository repository = new OfflineRecordDataRepository();
    // Type.MAP.fromJson yields the parsed map; the cast is needed because addRecordType takes an
    // ImmutableDictionary.
    repository.addRecordType((ImmutableDictionary) Type.MAP.fromJson(ORDER));
    repository.addRecordType((ImmutableDictionary) Type.MAP.fromJson(CUSTOMER));
    OfflineRecordTypeFacade facade = new OfflineRecordTypeFacade(repository);

    assertEquals("Order", facade.getRecordNameByUuidAsAdmin("rt-order"));
    RecordFieldData total = facade.getRecordFieldsData("rt-order")[0];
    assertEquals("total", total.getFieldName());
    // The "Integer" type name in the JSON comes back as the Type.INTEGER constant itself, hence
    // assertSame.
    assertSame(Type.INTEGER, total.getType());
    assertEquals("rt-customer", facade.getRecordRelationshipsData("rt-order")[0].getTargetRecordTypeUuid());
    RecordMapKeyData[] keys = facade.getRecordMapKeyDataAsAdmin("rt-order");
    assertEquals(List.of("f-total", "rel-customer"), List.of(keys[0].getUuid(), keys[1].getUuid()));
    // f-name is not a field of Order; the path ["rel-customer"] starts at rt-order, crosses to
    // rt-customer and finds the field there.
    assertEquals("name", repository.getRecordField("f-name", "rt-order", List.of("rel-customer")).getFieldName());
    // An empty path means the relationship is looked up on rt-order itself.
    assertEquals("customer",
        repository.getRecordRelationship("rel-customer", "rt-order", List.of()).getRelationshipName());
  }

  @Test
  void anUnknownUuidIsNotFoundAndTheUnsupportedLookupsThrow() {
    OfflineRecordDataRepository repository = new OfflineRecordDataRepository();
    // Only Order is added here, so the customer relationship points at a type the store does not
    // hold.
    repository.addRecordType((ImmutableDictionary) Type.MAP.fromJson(ORDER));
    OfflineRecordTypeFacade facade = new OfflineRecordTypeFacade(repository);

    // The name lookup answers null for an unknown uuid, while the relationships lookup on the next
    // line throws.
    assertNull(facade.getRecordNameByUuid("rt-none"));
    assertThrows(ObjectNotFoundException.class, () -> facade.getRecordRelationshipsData("rt-none"));
    assertThrows(ObjectNotFoundException.class, () -> repository.getRecordField("f-none", "rt-order", null));
    // This is the same call that succeeded in the first test; it fails here because Customer was
    // never added.
    assertThrows(ObjectNotFoundException.class,
        () -> repository.getRecordField("f-name", "rt-order", List.of("rel-customer")));
    // Both calls throw even though rt-order is known and 11 is Order's recordTypeId.
    assertThrows(UnsupportedOperationException.class, () -> facade.getRecordMapKeyData("rt-order"));
    assertThrows(UnsupportedOperationException.class, () -> facade.getRecordTypeUuidById(11L));
  }
}
