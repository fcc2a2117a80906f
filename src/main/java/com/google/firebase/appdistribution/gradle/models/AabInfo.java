/*
 * Holds the outcome of an AAB upload: its integration state and an optional test certificate,
 * filled either from JSON through the SerializedName keys or in code through the Builder.
 */
package com.google.firebase.appdistribution.gradle.models;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

/** This class is used to encapsulate information regarding an AAB that was uploaded. */
public class AabInfo {
  @SerializedName("integrationState")
  private AabState aabState;

  /**
   * Marked nullable, so callers of getAabCertificate must handle a null certificate.
   */
  @SerializedName("testCertificate")
  @Nullable
  private AabCertificate aabCertificate;

  public static Builder newBuilder() {
    return new Builder();
  }

  public AabState getAabState() {
    return aabState;
  }

  public AabCertificate getAabCertificate() {
    return aabCertificate;
  }

  /**
   * Package-private, so code outside this package creates instances through newBuilder.
   */
  AabInfo(AabState aabState, @Nullable AabCertificate aabCertificate) {
    this.aabState = aabState;
    this.aabCertificate = aabCertificate;
  }

  public static class Builder {
    private AabState aabState;
    private @Nullable AabCertificate aabCertificate;

    public Builder setAabState(AabState aabState) {
      this.aabState = aabState;
      return this;
    }

    public Builder setAabCertificate(AabCertificate aabCertificate) {
      this.aabCertificate = aabCertificate;
      return this;
    }

    /**
     * No check is made here; any setter that was never called leaves its field null.
     */
    public AabInfo build() {
      return new AabInfo(aabState, aabCertificate);
    }
  }
}
