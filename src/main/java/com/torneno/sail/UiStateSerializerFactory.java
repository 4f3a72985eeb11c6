/*
 * A single-method factory that gives callers a UiStateSerializer without exposing which
 * implementation is chosen.
 */
package com.torneno.sail;

public interface UiStateSerializerFactory {
    UiStateSerializer getUiStateSerializer();
}
