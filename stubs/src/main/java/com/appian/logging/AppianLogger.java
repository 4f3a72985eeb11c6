// Stand-in for the platform's class: the platform's logger, writing through log4j.
package com.appian.logging;

import org.apache.log4j.Logger;

public final class AppianLogger {
  private final Logger logger;

  private AppianLogger(Logger logger) {
    this.logger = logger;
  }

  public static AppianLogger getLogger(Class<?> type) {
    return new AppianLogger(Logger.getLogger(type));
  }

  public void debug(String message) {
    logger.debug(message);
  }
}
