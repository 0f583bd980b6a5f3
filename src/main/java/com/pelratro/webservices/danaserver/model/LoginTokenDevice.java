/*
 * Describes the device a login token belongs to. Gson fills the three private fields from their
 * snake_case keys, and any key missing from the reply leaves its getter returning null.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class LoginTokenDevice {
  @SerializedName("serial_number")
  private String serialNumber = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("device_type")
  private String deviceType = null;

  @ApiModelProperty(value = "Device serial number.")
  public String getSerialNumber() {
    return serialNumber;
  }

  @ApiModelProperty(value = "Device name.")
  public String getName() {
    return name;
  }

  @ApiModelProperty(value = "Device type.")
  public String getDeviceType() {
    return deviceType;
  }
}
