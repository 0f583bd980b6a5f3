/*
 * Holds one device key record: a serial number and name, a nested product and user, two byte
 * arrays, a list of permission entries and an integer validity range. Gson maps each field to a
 * JSON key through @SerializedName. Fields are set through a chaining method or setter and read
 * through a getter, with no checks, and permissions can also grow one item at a time through
 * addPermissionsItem. equals and hashCode compare the byte arrays by content, and compare the
 * nested objects and the list through their own equals.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Every field defaults to null, including permissions, so getPermissions returns null rather than
 * an empty list until a list is set or an item is added.
 */
public class EkeyV3Key   {
  @SerializedName("serial_number")
  private String serialNumber = null;

  @SerializedName("name")
  private String name = null;

  @SerializedName("product")
  private EkeyV3Product product = null;

  @SerializedName("login_token")
  private byte[] loginToken = null;

  @SerializedName("advertising_key")
  private byte[] advertisingKey = null;

  @SerializedName("permissions")
  private List<EkeyV3KeyPermissions> permissions = null;

  /**
   * validFrom and validTo are boxed Integers, so an absent JSON value stays null instead of
   * becoming 0. Nothing here checks that validFrom is not after validTo.
   */
  @SerializedName("valid_from")
  private Integer validFrom = null;

  @SerializedName("valid_to")
  private Integer validTo = null;

  @SerializedName("user")
  private EkeyV3KeyUser user = null;

  public EkeyV3Key serialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
    return this;
  }

  /**
   * Device serial number.
   * @return serialNumber
   **/
  @ApiModelProperty(value = "Device serial number.")
  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public EkeyV3Key name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Device name.
   * @return name
   **/
  @ApiModelProperty(value = "Device name.")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public EkeyV3Key product(EkeyV3Product product) {
    this.product = product;
    return this;
  }

  /**
   * Get product
   * @return product
   **/
  @ApiModelProperty(value = "")
  public EkeyV3Product getProduct() {
    return product;
  }

  public void setProduct(EkeyV3Product product) {
    this.product = product;
  }

  public EkeyV3Key loginToken(byte[] loginToken) {
    this.loginToken = loginToken;
    return this;
  }

  /**
   * Login token.
   * @return loginToken
   **/
  @ApiModelProperty(value = "")
  public byte[] getLoginToken() {
    return loginToken;
  }

  public void setLoginToken(byte[] loginToken) {
    this.loginToken = loginToken;
  }

  public EkeyV3Key advertisingKey(byte[] advertisingKey) {
    this.advertisingKey = advertisingKey;
    return this;
  }

  /**
   * Advertising key.
   * @return advertisingKey
   **/
  @ApiModelProperty(value = "")
  public byte[] getAdvertisingKey() {
    return advertisingKey;
  }

  public void setAdvertisingKey(byte[] advertisingKey) {
    this.advertisingKey = advertisingKey;
  }

  public EkeyV3Key permissions(List<EkeyV3KeyPermissions> permissions) {
    this.permissions = permissions;
    return this;
  }

  /**
   * On the first call, when permissions is null, this creates an ArrayList and then appends. If a
   * list was passed to permissions() or setPermissions(), the item goes into that same
   * caller-owned list, so the caller sees it too.
   */
  public EkeyV3Key addPermissionsItem(EkeyV3KeyPermissions permissionsItem) {
    if (this.permissions == null) {
      this.permissions = new ArrayList<>();
    }
    this.permissions.add(permissionsItem);
    return this;
  }

  /**
   * List of permissions.
   * @return permissions
   **/
  @ApiModelProperty(value = "")
  public List<EkeyV3KeyPermissions> getPermissions() {
    return permissions;
  }

  public void setPermissions(List<EkeyV3KeyPermissions> permissions) {
    this.permissions = permissions;
  }

  public EkeyV3Key validFrom(Integer validFrom) {
    this.validFrom = validFrom;
    return this;
  }

  /**
   * From when the key is valid.
   * @return validFrom
   **/
  @ApiModelProperty(value = "")
  public Integer getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Integer validFrom) {
    this.validFrom = validFrom;
  }

  public EkeyV3Key validTo(Integer validTo) {
    this.validTo = validTo;
    return this;
  }

  /**
   * Until when the key is valid.
   * @return validTo
   **/
  @ApiModelProperty(value = "")
  public Integer getValidTo() {
    return validTo;
  }

  public void setValidTo(Integer validTo) {
    this.validTo = validTo;
  }

  public EkeyV3Key user(EkeyV3KeyUser user) {
    this.user = user;
    return this;
  }

  /**
   * Get user
   * @return user
   **/
  @ApiModelProperty(value = "")
  public EkeyV3KeyUser getUser() {
    return user;
  }

  public void setUser(EkeyV3KeyUser user) {
    this.user = user;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EkeyV3Key ekeyV3Key = (EkeyV3Key) o;
    // The byte arrays use Arrays.equals for content comparison. permissions uses the list's own
    // equals, which for standard lists compares elements pairwise in order, so the same
    // permissions in another order make two keys unequal.
    return Objects.equals(this.serialNumber, ekeyV3Key.serialNumber) &&
        Objects.equals(this.name, ekeyV3Key.name) &&
        Objects.equals(this.product, ekeyV3Key.product) &&
        Arrays.equals(this.loginToken, ekeyV3Key.loginToken) &&
        Arrays.equals(this.advertisingKey, ekeyV3Key.advertisingKey) &&
        Objects.equals(this.permissions, ekeyV3Key.permissions) &&
        Objects.equals(this.validFrom, ekeyV3Key.validFrom) &&
        Objects.equals(this.validTo, ekeyV3Key.validTo) &&
        Objects.equals(this.user, ekeyV3Key.user);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode turns each byte array into an int based on its contents (0 for null),
    // matching the Arrays.equals checks in equals.
    return Objects.hash(serialNumber, name, product, Arrays.hashCode(loginToken), Arrays.hashCode(advertisingKey), permissions, validFrom, validTo, user);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EkeyV3Key {\n");
    
    sb.append("    serialNumber: ").append(toIndentedString(serialNumber)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    product: ").append(toIndentedString(product)).append("\n");
    sb.append("    loginToken: ").append(toIndentedString(loginToken)).append("\n");
    sb.append("    advertisingKey: ").append(toIndentedString(advertisingKey)).append("\n");
    // The list prints through its own toString, using each element's toString, and
    // toIndentedString indents any newlines inside it.
    sb.append("    permissions: ").append(toIndentedString(permissions)).append("\n");
    sb.append("    validFrom: ").append(toIndentedString(validFrom)).append("\n");
    sb.append("    validTo: ").append(toIndentedString(validTo)).append("\n");
    sb.append("    user: ").append(toIndentedString(user)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as null, so a key with no user shows "user: null".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
