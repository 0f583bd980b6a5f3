package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * The login token of one device for the signed-in user. The byte arrays travel as base64.
 */
public class LoginToken {
  @SerializedName("device")
  private LoginTokenDevice device = null;

  @SerializedName("metadata")
  private LoginTokenMetadata metadata = null;

  @SerializedName("broadcast_key")
  private byte[] broadcastKey = null;

  @SerializedName("blob")
  private byte[] blob = null;

  @ApiModelProperty(value = "The device the token is for.")
  public LoginTokenDevice getDevice() {
    return device;
  }

  @ApiModelProperty(value = "The token's metadata.")
  public LoginTokenMetadata getMetadata() {
    return metadata;
  }

  /**
   * The 16-byte key that decrypts the device's advertisements.
   * @return broadcastKey
   **/
  @ApiModelProperty(value = "Advertisement decryption key.")
  public byte[] getBroadcastKey() {
    return broadcastKey;
  }

  /**
   * The login token itself, as the device takes it.
   * @return blob
   **/
  @ApiModelProperty(value = "The login token.")
  public byte[] getBlob() {
    return blob;
  }
}
