/*
 * Lets a UI source supply its offline actions, dirty-check domains and data generator; a null
 * generator turns dynamic offline off.
 */
package com.torneno.sail;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.SaveRequestEvent;

public interface DynamicOfflineSupport {

  SaveRequestEvent.Action[] getOfflineSupportedActions();

  Domain[] getOfflineDomainsForDirtyCheck();

  SaveRequestEvent.Action[] getOfflineActionsClearingDirtyFlag();

  DynamicOfflineDataGenerator getDynamicOfflineDataGenerator();
}
