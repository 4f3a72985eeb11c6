// Stand-in for the platform's class.
package com.torneno.asl3.servicefw.connect;

public class ASLIdentity {
}
