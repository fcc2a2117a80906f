/*
 * Writes log messages through java.util.logging, formatting each with String.format before passing
 * it on.
 */
package com.google.firebase.appdistribution.gradle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the AppDistributionLogger that writes output through java.util.logging.
 * Defaults to the Level.INFO logging level.
 */
public class ConsoleLogger implements AppDistributionLogger {
  Logger LOGGER;

  public ConsoleLogger(Level logLevel) {
    // The logger is named after AppDistributionLoggerHelper, so all instances share one logger and
    // the most recently constructed instance's level wins.
    LOGGER = Logger.getLogger(AppDistributionLoggerHelper.class.getName());
    LOGGER.setLevel(logLevel);
  }

  public ConsoleLogger() {
    this(Level.INFO);
  }

  static {
    // Runs once at class load and sets the SimpleFormatter pattern to a timestamp, a padded level
    // name and the message.
    System.setProperty(
        "java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
  }

  @Override
  public void info(String message, Object... opts) {
    LOGGER.info(String.format(message, opts));
  }

  @Override
  public void debug(String message, Object... opts) {
    // FINEST is below INFO, so debug output is dropped unless the logger's level is FINEST or ALL.
    LOGGER.finest(String.format(message, opts));
  }

  @Override
  public void warn(String message, Object... opts) {
    LOGGER.severe(String.format(message, opts));
  }
}
