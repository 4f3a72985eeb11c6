// Stand-in for the platform's class: gives the one configuration of each class.
package com.torneno.suite.cfg;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {
  }

  /**
   * Made with its no-argument constructor on first use; each configuration reads its settings
   * itself.
   */
  public static <T> T getConfiguration(Class<T> type) {
    return type.cast(CONFIGURATIONS.computeIfAbsent(type, ConfigurationFactory::create));
  }

  private static Object create(Class<?> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException("No configuration " + type.getName(), e);
    }
  }
}
