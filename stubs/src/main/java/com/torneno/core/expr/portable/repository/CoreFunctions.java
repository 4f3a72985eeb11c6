// Stand-in for the platform's functions that the UI source's wrapper expression calls.
package com.torneno.core.expr.portable.repository;

import com.torneno.core.data.Record;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.UiConfigConstants;

import java.util.LinkedHashMap;
import java.util.Map;

final class CoreFunctions {
  private CoreFunctions() {
  }

  static void registerInto(FunctionRepository repository) {
    // a!util_uiSource(evaluatedUi: ..., links: ..., ...): the UI configuration record, the UI under "ui".
    repository.register(new Id(Domain.A, "util_uiSource"), (evalPath, keywords, args, context) -> {
      Map<String, Value<?>> fields = new LinkedHashMap<>();
      for (int i = 0; i < args.length; i++) {
        String key = keywords[i] == null ? String.valueOf(i + 1) : keywords[i];
        if ("evaluatedUi".equals(key)) {
          fields.put("ui", args[i]);
        } else if (!"contextEncryptionSalt".equals(key)) {
          fields.put(key, args[i]);
        }
      }
      Type<Record> uiConfigType = Type.getType(UiConfigConstants.QNAME);
      return uiConfigType.valueOf(new Record(uiConfigType, fields));
    });
    // a!uiSubmittableForm(ui, dirty, refresh, dialogs, dialogIds, isMultipart, ignoreDialogs): the UI.
    repository.register(new Id(Domain.A, "uiSubmittableForm"), (evalPath, keywords, args, context) -> args[0]);
    repository.register(new Id(Domain.A, "lvTimerWrapper"), (evalPath, keywords, args, context) -> args[0]);
    repository.register(new Id(Domain.A, "uiSourceSecondaryActions"), (evalPath, keywords, args, context) -> Type.NULL.nullValue());
  }
}
