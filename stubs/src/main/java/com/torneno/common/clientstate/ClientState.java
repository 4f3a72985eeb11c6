// Stand-in for the platform's class: what the server knows of the client that sent a request.
package com.torneno.common.clientstate;

import com.torneno.sail.contracts.SailClientState;

public interface ClientState extends SailClientState {
}
