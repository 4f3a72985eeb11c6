// Stand-in for the platform's class.
package com.torneno.type.value;

public class TvFacade {
}
