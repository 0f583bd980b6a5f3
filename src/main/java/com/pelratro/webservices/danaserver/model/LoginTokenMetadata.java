/*
 * Wraps the permission list of a login token; the list is null, not empty, when the reply has no
 * permissions key.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class LoginTokenMetadata {
  @SerializedName("permissions")
  private List<LoginTokenMetadataPermissions> permissions = null;

  @ApiModelProperty(value = "Permissions the token grants.")
  public List<LoginTokenMetadataPermissions> getPermissions() {
    return permissions;
  }
}
