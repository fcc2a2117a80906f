/*
 * Declares info, warning and debug logging, each taking message text plus arguments.
 */
package com.google.firebase.appdistribution.gradle;

public interface AppDistributionLogger {
  void info(String text, Object... args);

  void warn(String text, Object... args);

  void debug(String text, Object... args);
}
