// Stand-in for the platform's class: what the request endpoint tells about an evaluation.
package com.torneno.core.evaluationstatus;

public class SailEndpointData {
}
