// Stand-in for the platform's class: the name of the UiConfig record type.
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class UiConfigConstants {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "UiConfig");

  static {
    // The fields the UI source's wrappers and its result handling write.
    Type.registerRecordType(QNAME, "actions", "ui", "links", "uiTriggers", "timers", "dialogIds", "activeRequiredness",
        "disableValidation", "bannerText", "validationLifeCycleId", "context", "uuid", "i18nInfo", "formFactors",
        "lastEvaluatedFormFactor");
  }

  private UiConfigConstants() {
  }
}
