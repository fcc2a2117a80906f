/*
 * Reads a refresh token from a Firebase CLI config, where it sits under a nested tokens object.
 */
package com.google.firebase.appdistribution.gradle.models;

public class FirebaseCliConfig {
  private Tokens tokens;

  public Tokens getTokens() {
    return tokens;
  }

  public class Tokens {
    private String refreshToken;

    public String getRefreshToken() {
      return refreshToken;
    }
  }
}
