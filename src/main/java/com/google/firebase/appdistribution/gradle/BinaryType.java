/*
 * Classifies a path as AAB when it ends in ".aab", otherwise APK.
 */
package com.google.firebase.appdistribution.gradle;

public enum BinaryType {
  APK,
  AAB;

  public static BinaryType fromPath(String path) {
    return path.endsWith(".aab") ? BinaryType.AAB : BinaryType.APK;
  }
}
