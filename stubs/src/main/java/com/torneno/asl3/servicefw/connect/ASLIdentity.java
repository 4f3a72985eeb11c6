// Stand-in for the platform's class: the identity a service call is made as.
package com.torneno.asl3.servicefw.connect;

public interface ASLIdentity {
  String getName();
}
