package com.torneno.environments.client.sail;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Needs a JVM of its own (surefire does not reuse forks), where nothing configured the engine before. */
class DefaultSailEnvironmentTest {
  @Test
  void itRefusesToStartBeforeTheEngineIsConfigured() {
    assertThrows(IllegalArgumentException.class, () -> new DefaultSailEnvironment(Locale.US));
  }
}
