package com.google.firebase.appdistribution.gradle.models.uploadstatus;

import com.google.gson.annotations.SerializedName;

/** Error describing a possible failure of uploading a release. */
public class UploadStatusError {
  /**
   * Null when the error object has no "message".
   */
  @SerializedName("message")
  private String message;

  public UploadStatusError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
