/*
 * Describes one release from an upload result as six final strings, each mapped from the JSON key
 * in its SerializedName and exposed by a matching getter.
 */
package com.google.firebase.appdistribution.gradle.models.uploadstatus;

import com.google.gson.annotations.SerializedName;

/** Release from App Distribution upload result. */
public class Release {
  @SerializedName("name")
  private final String name;

  /**
   * The display and build versions are kept as text exactly as received, with no parsing or
   * comparison here.
   */
  @SerializedName("displayVersion")
  private final String displayVersion;

  @SerializedName("buildVersion")
  private final String buildVersion;

  @SerializedName("firebaseConsoleUri")
  private final String firebaseConsoleUri;

  @SerializedName("testingUri")
  private final String testingUri;

  @SerializedName("binaryDownloadUri")
  private final String binaryDownloadUri;

  /**
   * Arguments go in field order: name, displayVersion, buildVersion, then the three URIs; since
   * all are String, a swapped pair still compiles and only shows up as wrong values.
   */
  public Release(
      String name,
      String displayVersion,
      String buildVersion,
      String firebaseConsoleUri,
      String testingUri,
      String binaryDownloadUri) {
    this.name = name;
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
    this.firebaseConsoleUri = firebaseConsoleUri;
    this.testingUri = testingUri;
    this.binaryDownloadUri = binaryDownloadUri;
  }

  public String getName() {
    return name;
  }

  public String getDisplayVersion() {
    return displayVersion;
  }

  public String getBuildVersion() {
    return buildVersion;
  }

  public String getFirebaseConsoleUri() {
    return firebaseConsoleUri;
  }

  public String getTestingUri() {
    return testingUri;
  }

  public String getBinaryDownloadUri() {
    return binaryDownloadUri;
  }
}
