/*
 * Carries the state of an upload operation: a done flag, plus either a WrappedResponse with the
 * release result or an UploadStatusError, read from the JSON keys done, response and error.
 */
package com.google.firebase.appdistribution.gradle.models.uploadstatus;

import com.google.gson.annotations.SerializedName;

/** UploadStatusResponse is received from App Distribution containing info about the upload flow. */
public class UploadStatusResponse {
  /**
   * A primitive boolean, so a missing "done" key reads as false rather than null.
   */
  @SerializedName("done")
  private final boolean done;

  @SerializedName("response")
  private final WrappedResponse response;

  @SerializedName("error")
  private final UploadStatusError error;

  public UploadStatusResponse(boolean done, WrappedResponse response, UploadStatusError error) {
    this.done = done;
    this.response = response;
    this.error = error;
  }

  public boolean isDone() {
    return done;
  }

  public WrappedResponse getResponse() {
    return response;
  }

  public UploadStatusError getError() {
    return error;
  }
}
