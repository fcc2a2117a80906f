package com.google.firebase.appdistribution.gradle;

// Helper class to get a static reference to the current logger.
public class AppDistributionLoggerHelper {
  /**
   * Defaults to console output, so logging works before any setLogger call.
   */
  public static AppDistributionLogger instance = new ConsoleLogger();

  private AppDistributionLoggerHelper() {}

  /**
   * Replaces the shared logger for all later getLogger callers; passing null is not checked.
   */
  public static void setLogger(AppDistributionLogger logger) {
    instance = logger;
  }

  public static AppDistributionLogger getLogger() {
    return instance;
  }
}
