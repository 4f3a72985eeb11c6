// Stand-in for the platform's class: what a client sends back of the previous UI configuration.
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypedValue;

public interface UiConfigLike {
  TypedValue getContext();

  TypedValue getUpdates();

  String getUuid();
}
