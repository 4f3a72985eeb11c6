/*
 * Tests that bindings stored through PortableUiStateSerializer read back unchanged, whether the
 * container is rebuilt from its map value or from its string value.
 */
package com.torneno.sail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.portable.PortableUiStateSerializer;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContextContainerTest {
  @Test
  void theStateOfBindingsReadsBackFromBothTheMapAndTheStringForm() {
    AppianBindings bindings = new AppianBindings();
    bindings.set(Id.parse("ac!name"), Type.STRING.valueOf("Bob"));
    bindings.set(Id.parse("pv!count"), Type.INTEGER.valueOf(3));
    PortableUiStateSerializer serializer = new PortableUiStateSerializer();
    ContextContainer state = serializer.setState(bindings);

    // Each form goes back through ContextContainer.of and retrieveBindings. Comparing entry sets
    // checks both the ids and their values.
    for (Value<?> form : List.of(state.toValue(), state.toStringValue())) {
      assertEquals(bindings.entrySet(), serializer.retrieveBindings(ContextContainer.of(form)).entrySet());
    }
  }
}
