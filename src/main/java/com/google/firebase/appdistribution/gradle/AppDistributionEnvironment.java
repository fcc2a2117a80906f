package com.google.firebase.appdistribution.gradle;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;

import java.util.Optional;

/** Interface which reads environment values */
public interface AppDistributionEnvironment {
  /** GOOGLE_APPLICATION_CREDENTIALS environment variable name. */
  String ENV_GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";

  /** FIREBASE_TOKEN environment variable name. */
  String ENV_FIREBASE_TOKEN = "FIREBASE_TOKEN";

  /**
   * Returns empty when no Firebase CLI login credentials are found; the transport is passed
   * through for building or refreshing the credential.
   */
  Optional<Credential> getFirebaseCliLoginCredentials(HttpTransport httpTransport);
}
