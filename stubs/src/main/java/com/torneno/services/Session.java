// Stand-in for the platform's class: the session values are converted in, as the server names it.
package com.torneno.services;

public interface Session extends com.torneno.core.expr.portable.common.Session {
}
