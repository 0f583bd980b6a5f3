/*
 * Holds the network address the server returns for the phone; Gson fills the private field from
 * the serial_number key, and it stays null if the key is absent.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class ClientAddress {
  @SerializedName("serial_number")
  private String serialNumber = null;

  /**
   * The client's network address, colon separated.
   * @return serialNumber
   **/
  @ApiModelProperty(value = "The client's network address, colon separated.")
  public String getSerialNumber() {
    return serialNumber;
  }
}
