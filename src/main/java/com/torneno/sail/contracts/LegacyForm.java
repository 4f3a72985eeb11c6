package com.torneno.sail.contracts;

/**
 * A legacy form as evaluated by a {@link SailLegacyFormService}. Its content is only handed on, so the contract asks
 * nothing of it.
 */
public interface LegacyForm {
}
