// Stand-in for the platform's class: the registry of the platform's beans, one of each class.
package com.torneno.common.config;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApplicationContextHolder {
  private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

  private ApplicationContextHolder() {
  }

  /**
   * The bean of the given class, made with its no-argument constructor on first use.
   */
  public static <T> T getBean(Class<T> type) {
    return type.cast(BEANS.computeIfAbsent(type, ApplicationContextHolder::create));
  }

  private static Object create(Class<?> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException("No bean of " + type.getName(), e);
    }
  }
}
