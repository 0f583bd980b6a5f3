/*
 * One named permission in a token's metadata, which Gson reads from the name key.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class LoginTokenMetadataPermissions {
  @SerializedName("name")
  private String name = null;

  @ApiModelProperty(value = "Permission name, e.g. afi_time_update.")
  public String getName() {
    return name;
  }
}
