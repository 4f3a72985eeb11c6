// Stand-in for the platform's class: gives the service context of the current request.
package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

public interface ServiceContextProvider {
  ServiceContext get();
}
