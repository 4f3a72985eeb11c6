// Stand-in for the platform's class: the UI source of a process's legacy start form.
package com.torneno.uidesigner;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.sail.UiSource;
import com.torneno.sail.contracts.SailClientState;
import com.torneno.sail.contracts.SailEnvironment;

/**
 * Its form is built by the legacy form service, not by evaluating a UI expression.
 */
public abstract class StartFormUiSource extends UiSource {
  protected StartFormUiSource(SaveRequestEvent.Action[] supportedActions, Domain defaultDomain, Domain[] domainsForDirtyCheck,
      SaveRequestEvent.Action[] actionsClearingDirtyFlag, SailClientState sailClientState, SailEnvironment sailEnvironment) {
    super(supportedActions, defaultDomain, domainsForDirtyCheck, actionsClearingDirtyFlag, sailClientState, sailEnvironment);
  }

  @Override
  protected boolean isTempoOrLegacyForm() {
    return true;
  }
}
