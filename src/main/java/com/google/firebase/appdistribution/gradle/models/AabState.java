package com.google.firebase.appdistribution.gradle.models;

/** This class represents the different possible states an AAB can have after being uploaded. */
public enum AabState {
  /**
   * Gson maps each JSON string to the constant of the same name, so these names must match the API
   * values exactly.
   */
  AAB_STATE_UNSPECIFIED,
  PLAY_ACCOUNT_NOT_LINKED,
  NO_APP_WITH_GIVEN_BUNDLE_ID_IN_PLAY_ACCOUNT,
  APP_NOT_PUBLISHED,
  PLAY_IAS_TERMS_NOT_ACCEPTED,
  INTEGRATED,
  AAB_STATE_UNAVAILABLE
}
