// Stand-in for the platform's class: turns a UI's hypermedia links into a value.
package com.torneno.uidesigner.conf;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.LinkLike;

import java.util.List;

public final class LinkHelper {
  private LinkHelper() {
  }

  /**
   * The links as one list value, in their order.
   */
  public static TypedValue toTypedValue(List<LinkLike> links, TypeService typeService) {
    return new TypedValue(AppianTypeLong.LIST_OF_VARIANT, links.toArray(new LinkLike[0]));
  }
}
