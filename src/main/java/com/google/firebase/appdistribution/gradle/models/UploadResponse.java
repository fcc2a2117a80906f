package com.google.firebase.appdistribution.gradle.models;

import com.google.gson.annotations.SerializedName;

/** Response of uploading data to Firebase App Distribution */
public class UploadResponse {

  /**
   * The "name" value is what later status lookups for this upload are keyed by.
   */
  @SerializedName("name")
  private final String name;

  public UploadResponse(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
