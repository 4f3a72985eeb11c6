// Stand-in for the platform's class: builds the legacy forms that are not UI expressions.
package com.torneno.forms;

import com.torneno.process.runtime.forms.CanonicalForm;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.cdt.UiConfigLike;
import com.torneno.uidesigner.StartFormUiSource;

public interface LegacyFormService {
  CanonicalForm getLegacyStartForm(StartFormUiSource uiSource, UiConfigLike uiConfig) throws AppianException;
}
