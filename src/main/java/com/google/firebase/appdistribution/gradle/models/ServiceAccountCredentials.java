/*
 * Wraps a GoogleCredential for a service account, passed in directly or loaded from a key file and
 * scoped to ApiEndpoints.SCOPES.
 */
package com.google.firebase.appdistribution.gradle.models;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.firebase.appdistribution.gradle.ApiEndpoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ServiceAccountCredentials {
  private GoogleCredential googleCredential;

  public ServiceAccountCredentials(GoogleCredential googleCredentials) {
    this.googleCredential = googleCredentials;
  }

  /**
   * Parses the credential JSON from the file, then createScoped returns a credential limited to
   * those API scopes; a missing or unreadable file surfaces as an IOException.
   */
  public static ServiceAccountCredentials fromFile(File credentials) throws IOException {
    return new ServiceAccountCredentials(GoogleCredential
      .fromStream(new FileInputStream(credentials))
      .createScoped(ApiEndpoints.SCOPES));
  }

  public GoogleCredential getGoogleCredential() {
    return googleCredential;
  }
}
