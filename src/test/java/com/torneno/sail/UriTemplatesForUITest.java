/*
 * Checks how UriTemplatesForUI merges per-type templates into one JSON string of key-to-template
 * pairs. The lambda below supplies each type's two templates, and uriTemplatesForDataTypes gathers
 * them for every type in the list.
 */
package com.torneno.sail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appian.uri.UriTemplate;
import com.appian.uri.UriTemplateKey;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;

import java.util.List;

import org.junit.jupiter.api.Test;

class UriTemplatesForUITest {
  /** The caller's part: two templates per data type; every type's "view" template has the same key. */
  private final UriTemplatesForUI templates = datatype -> List.of(
      new UriTemplatesForUI.UriTemplateWithKey(new UriTemplateKey("view"),
          new UriTemplate("/" + datatype.getName() + "/{id}")),
      new UriTemplatesForUI.UriTemplateWithKey(new UriTemplateKey(datatype.getName()), new UriTemplate("/list")));

  @Test
  void buildsOneTemplateStringWhereALaterTypesTemplateReplacesAnEarlierOne() {
    String json = templates.uriTemplatesForDataTypes(List.of(new Datatype(Type.INTEGER), new Datatype(Type.STRING)));

    // Keys come out in sorted order. Both types give a "view" key, so only one survives, and it is
    // STRING's (named Text) because that type comes second in the list.
    assertEquals("{\"Integer\":\"/list\",\"Text\":\"/list\",\"view\":\"/Text/{id}\"}", json);
  }
}
