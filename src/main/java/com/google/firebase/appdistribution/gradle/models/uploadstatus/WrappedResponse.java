package com.google.firebase.appdistribution.gradle.models.uploadstatus;

import com.google.gson.annotations.SerializedName;

/**
 * WrappedResponse class contains the Release and the result of the upload request of single
 * release.
 */
public class WrappedResponse {
  /**
   * The JSON key is "result", not "status".
   */
  @SerializedName("result")
  private final UploadStatus status;

  @SerializedName("release")
  private final Release release;

  public WrappedResponse(UploadStatus status, Release release) {
    this.status = status;
    this.release = release;
  }

  public UploadStatus getStatus() {
    return status;
  }

  public Release getRelease() {
    return release;
  }
}
