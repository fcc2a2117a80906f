/*
 * Holds a process-wide client version in a lazily created singleton, set to "unknown_version"
 * until setClientVersion replaces it.
 */
package com.google.firebase.appdistribution.gradle;

public class CliRuntime {

  private static final String CLIENT_VERSION_UNKNOWN = "unknown_version";

  /// Singleton stuff.
  private static CliRuntime props;

  private CliRuntime() {}

  public static CliRuntime getInstance() {
    if (props == null) props = new CliRuntime();
    return props;
  }

  /// Members
  private String clientVersion = CLIENT_VERSION_UNKNOWN;

  public String getClientVersion() {
    return this.clientVersion;
  }

  /**
   * Returns this so the call can chain after getInstance().
   */
  public CliRuntime setClientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
    return this;
  }

  /**
   * Reads Implementation-Version from the manifest for FirebaseAppDistribution's package, falling
   * back to the default string when none is available.
   */
  public static String getVersionFromManifest() {
    String version = FirebaseAppDistribution.class.getPackage().getImplementationVersion();
    if (version == null) return CLIENT_VERSION_UNKNOWN;
    return version;
  }
}
