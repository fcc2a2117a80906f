package com.google.firebase.appdistribution.gradle.models;

import com.google.gson.annotations.SerializedName;

/** A error response from the App Distribution API. The error payload is wrapped under "error" */
public class WrappedErrorResponse {

  /**
   * Null when the body has no "error" object, such as on a successful reply.
   */
  @SerializedName("error")
  private ErrorPayload error;

  public ErrorPayload getError() {
    return error;
  }
}
