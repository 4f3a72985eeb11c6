// Stand-in for the platform's class: gives the client state of the current request.
package com.torneno.common.clientstate;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.environments.client.AbstractClientState;
import com.torneno.services.ServiceContext;

import java.util.Locale;

public final class ClientStateFactory {
  private ClientStateFactory() {
  }

  /**
   * Outside a servlet container nothing is known of the client beyond the caller's locale, so the
   * state is a plain desktop client in that locale.
   */
  public static ClientState getClientState(ServiceContext serviceContext, AppianScriptContext context) {
    return new RequestClientState(serviceContext.getLocale());
  }

  private static final class RequestClientState extends AbstractClientState implements ClientState {
    private RequestClientState(Locale locale) {
      this.locale = locale;
    }
  }
}
