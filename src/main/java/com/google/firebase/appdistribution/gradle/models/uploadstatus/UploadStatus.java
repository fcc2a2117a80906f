package com.google.firebase.appdistribution.gradle.models.uploadstatus;

/** Describes the upload result status returned for a specific release and request. */
public enum UploadStatus {
  /**
   * A result value absent from this list deserializes to null rather than failing.
   */
  UPLOAD_RELEASE_RESULT_UNSPECIFIED,
  RELEASE_CREATED,
  RELEASE_UPDATED,
  RELEASE_UNMODIFIED
}
