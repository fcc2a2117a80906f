/*
 * Keeps a release id, mapped from the JSON key "id"; with no setter, it is fixed after
 * construction.
 */
package com.google.firebase.appdistribution.gradle.models;

import com.google.gson.annotations.SerializedName;

/** Results of uploading a release */
public class Release {
  @SerializedName("id")
  private String id;

  public Release(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
