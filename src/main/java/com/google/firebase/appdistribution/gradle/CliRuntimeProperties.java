/*
 * Read-only holder for a client version. Its Builder copies the version into a new instance on
 * each build() call, so later builder changes don't alter instances already built.
 */
package com.google.firebase.appdistribution.gradle;

public class CliRuntimeProperties {
  private String clientVersion;

  public String getClientVersion() {
    return this.clientVersion;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private String clientVersion;

    public Builder setClientVersion(String clientVersion) {
      this.clientVersion = clientVersion;
      return this;
    }

    /**
     * A version that was never set stays null.
     */
    public CliRuntimeProperties build() {
      CliRuntimeProperties props = new CliRuntimeProperties();
      props.clientVersion = this.clientVersion;
      return props;
    }
  }
}
