/*
 * Describes the phone to the server. Each fluent setter stores one value and returns the same
 * object, so a caller chains them and passes the result to UserV1Api, where Gson writes it as
 * JSON. Fields that are never set stay null and are left out of the JSON.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

/**
 * A client device (phone) of the user, sent to the server by its fluent setters.
 */
public class UserV1ClientDevice {

  /**
   * SerializedName on the constant makes Gson write the string ANDROID; this is the only constant,
   * so it is the only platform value that can be sent.
   */
  public enum PlatformNameEnum {
    @SerializedName("ANDROID")
    ANDROID
  }

  @SerializedName("platform_name")
  private PlatformNameEnum platformName = null;

  @SerializedName("platform_version")
  private String platformVersion = null;

  @SerializedName("platform_model")
  private String platformModel = null;

  @SerializedName("application_version")
  private String applicationVersion = null;

  /**
   * Boxed Boolean, so an unset flag is left out of the JSON instead of being sent as false.
   */
  @SerializedName("receive_push_notifications")
  private Boolean receivePushNotifications = null;

  @SerializedName("push_notification_registration")
  private String pushNotificationRegistration = null;

  public UserV1ClientDevice platformName(PlatformNameEnum platformName) {
    this.platformName = platformName;
    return this;
  }

  public UserV1ClientDevice platformVersion(String platformVersion) {
    this.platformVersion = platformVersion;
    return this;
  }

  public UserV1ClientDevice platformModel(String platformModel) {
    this.platformModel = platformModel;
    return this;
  }

  public UserV1ClientDevice applicationVersion(String applicationVersion) {
    this.applicationVersion = applicationVersion;
    return this;
  }

  public UserV1ClientDevice receivePushNotifications(Boolean receivePushNotifications) {
    this.receivePushNotifications = receivePushNotifications;
    return this;
  }

  public UserV1ClientDevice pushNotificationRegistration(String pushNotificationRegistration) {
    this.pushNotificationRegistration = pushNotificationRegistration;
    return this;
  }
}
