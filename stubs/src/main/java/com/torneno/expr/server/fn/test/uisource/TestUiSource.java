// Stand-in for the platform's class: the UI source that expression tests evaluate a UI through.
package com.torneno.expr.server.fn.test.uisource;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.sail.UiSource;
import com.torneno.sail.contracts.SailClientState;
import com.torneno.sail.contracts.SailEnvironment;

public abstract class TestUiSource extends UiSource {
  /**
   * The binding holding the spy configurations of a test.
   */
  public static final Id TEST_SPY_CONFIGS = new Id(Domain.TEST, "spyConfigs");

  protected TestUiSource(SaveRequestEvent.Action[] supportedActions, Domain defaultDomain, Domain[] domainsForDirtyCheck,
      SaveRequestEvent.Action[] actionsClearingDirtyFlag, SailClientState sailClientState, SailEnvironment sailEnvironment) {
    super(supportedActions, defaultDomain, domainsForDirtyCheck, actionsClearingDirtyFlag, sailClientState, sailEnvironment);
  }
}
