/*
 * Holds the reply of the OAuth2 token endpoint, which Gson fills from its snake_case keys. Each
 * fluent setter returns the same object, so values can be set in a chain.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class OAuthAccessToken {
  @SerializedName("access_token")
  private String accessToken = null;

  /**
   * Boxed, so a reply without expires_in gives null instead of 0; the value is in seconds, e.g.
   * 3600 for one hour.
   */
  @SerializedName("expires_in")
  private Integer expiresIn = null;

  @SerializedName("refresh_token")
  private String refreshToken = null;

  public OAuthAccessToken accessToken(String accessToken) {
    this.accessToken = accessToken;
    return this;
  }

  @ApiModelProperty(value = "Access token.")
  public String getAccessToken() {
    return accessToken;
  }

  public OAuthAccessToken expiresIn(Integer expiresIn) {
    this.expiresIn = expiresIn;
    return this;
  }

  @ApiModelProperty(value = "Lifetime of the access token in seconds.")
  public Integer getExpiresIn() {
    return expiresIn;
  }

  public OAuthAccessToken refreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
    return this;
  }

  @ApiModelProperty(value = "Refresh token.")
  public String getRefreshToken() {
    return refreshToken;
  }
}
