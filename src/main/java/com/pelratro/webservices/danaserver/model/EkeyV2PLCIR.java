/*
 * Holds one record of string fields, two byte arrays and a nested EkeyV2PLCIRLink. Gson maps each
 * field to and from JSON through its @SerializedName key, so a JSON key such as "external_type"
 * fills externalType and "payload_size" fills payloadSize. Each field has a chaining method that
 * assigns it and returns this, plus a plain getter and setter. None of these check or change the
 * value. equals, hashCode and toString each cover all seventeen fields in declaration order, and
 * the two byte arrays are compared and hashed by content so equals and hashCode agree. Instances
 * share no state, and no call order is required.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Objects;

/**
 * Field initializers set every member to null, so a JSON object that omits a key leaves that field
 * null, and any getter here can return null.
 */
public class EkeyV2PLCIR   {
  @SerializedName("alias")
  private String alias = null;

  @SerializedName("designid")
  private String designid = null;

  @SerializedName("mcu")
  private String mcu = null;

  @SerializedName("domain")
  private String domain = null;

  @SerializedName("mac")
  private String mac = null;

  @SerializedName("external_type")
  private String externalType = null;

  /**
   * The array passed in or decoded is stored by reference, so later writes to it change this
   * object's equals and hashCode results.
   */
  @SerializedName("advertisingkey")
  private byte[] advertisingkey = null;

  @SerializedName("payload")
  private byte[] payload = null;

  /**
   * Kept as text and set on its own; nothing in this class keeps it in step with the length of
   * payload.
   */
  @SerializedName("payload_size")
  private String payloadSize = null;

  @SerializedName("can_share")
  private String canShare = null;

  @SerializedName("can_delete")
  private String canDelete = null;

  @SerializedName("can_remote")
  private String canRemote = null;

  @SerializedName("vstart")
  private String vstart = null;

  @SerializedName("start")
  private String start = null;

  @SerializedName("end")
  private String end = null;

  @SerializedName("permissions")
  private String permissions = null;

  /**
   * For this nested object, equals, hashCode and toString rely on EkeyV2PLCIRLink's own methods.
   */
  @SerializedName("link")
  private EkeyV2PLCIRLink link = null;

  /**
   * This is the fluent form of setAlias: it returns this so calls can be chained, e.g. new
   * EkeyV2PLCIR().alias(a).mac(m). Every field below follows the same pattern.
   */
  public EkeyV2PLCIR alias(String alias) {
    this.alias = alias;
    return this;
  }

  @ApiModelProperty("")
  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public EkeyV2PLCIR designid(String designid) {
    this.designid = designid;
    return this;
  }

  @ApiModelProperty("")
  public String getDesignid() {
    return designid;
  }

  public void setDesignid(String designid) {
    this.designid = designid;
  }

  public EkeyV2PLCIR mcu(String mcu) {
    this.mcu = mcu;
    return this;
  }

  @ApiModelProperty("")
  public String getMcu() {
    return mcu;
  }

  public void setMcu(String mcu) {
    this.mcu = mcu;
  }

  public EkeyV2PLCIR domain(String domain) {
    this.domain = domain;
    return this;
  }

  @ApiModelProperty("")
  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public EkeyV2PLCIR mac(String mac) {
    this.mac = mac;
    return this;
  }

  @ApiModelProperty("")
  public String getMac() {
    return mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public EkeyV2PLCIR externalType(String externalType) {
    this.externalType = externalType;
    return this;
  }

  @ApiModelProperty("")
  public String getExternalType() {
    return externalType;
  }

  public void setExternalType(String externalType) {
    this.externalType = externalType;
  }

  /**
   * Like setAdvertisingkey, this keeps the caller's array itself and makes no copy.
   */
  public EkeyV2PLCIR advertisingkey(byte[] advertisingkey) {
    this.advertisingkey = advertisingkey;
    return this;
  }

  @ApiModelProperty("")
  public byte[] getAdvertisingkey() {
    return advertisingkey;
  }

  public void setAdvertisingkey(byte[] advertisingkey) {
    this.advertisingkey = advertisingkey;
  }

  public EkeyV2PLCIR payload(byte[] payload) {
    this.payload = payload;
    return this;
  }

  @ApiModelProperty("")
  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public EkeyV2PLCIR payloadSize(String payloadSize) {
    this.payloadSize = payloadSize;
    return this;
  }

  @ApiModelProperty("")
  public String getPayloadSize() {
    return payloadSize;
  }

  public void setPayloadSize(String payloadSize) {
    this.payloadSize = payloadSize;
  }

  public EkeyV2PLCIR canShare(String canShare) {
    this.canShare = canShare;
    return this;
  }

  @ApiModelProperty("")
  public String getCanShare() {
    return canShare;
  }

  public void setCanShare(String canShare) {
    this.canShare = canShare;
  }

  public EkeyV2PLCIR canDelete(String canDelete) {
    this.canDelete = canDelete;
    return this;
  }

  @ApiModelProperty("")
  public String getCanDelete() {
    return canDelete;
  }

  public void setCanDelete(String canDelete) {
    this.canDelete = canDelete;
  }

  public EkeyV2PLCIR canRemote(String canRemote) {
    this.canRemote = canRemote;
    return this;
  }

  @ApiModelProperty("")
  public String getCanRemote() {
    return canRemote;
  }

  public void setCanRemote(String canRemote) {
    this.canRemote = canRemote;
  }

  public EkeyV2PLCIR vstart(String vstart) {
    this.vstart = vstart;
    return this;
  }

  @ApiModelProperty("")
  public String getVstart() {
    return vstart;
  }

  public void setVstart(String vstart) {
    this.vstart = vstart;
  }

  public EkeyV2PLCIR start(String start) {
    this.start = start;
    return this;
  }

  @ApiModelProperty("")
  public String getStart() {
    return start;
  }

  public void setStart(String start) {
    this.start = start;
  }

  public EkeyV2PLCIR end(String end) {
    this.end = end;
    return this;
  }

  @ApiModelProperty("")
  public String getEnd() {
    return end;
  }

  public void setEnd(String end) {
    this.end = end;
  }

  public EkeyV2PLCIR permissions(String permissions) {
    this.permissions = permissions;
    return this;
  }

  @ApiModelProperty("")
  public String getPermissions() {
    return permissions;
  }

  public void setPermissions(String permissions) {
    this.permissions = permissions;
  }

  public EkeyV2PLCIR link(EkeyV2PLCIRLink link) {
    this.link = link;
    return this;
  }

  @ApiModelProperty("")
  public EkeyV2PLCIRLink getLink() {
    return link;
  }

  public void setLink(EkeyV2PLCIRLink link) {
    this.link = link;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Because this compares getClass() instead of using instanceof, an instance of a subclass is
    // never equal to a plain EkeyV2PLCIR, even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EkeyV2PLCIR ekeyV2PLCIR = (EkeyV2PLCIR) o;
    // advertisingkey and payload use Arrays.equals because Objects.equals on arrays would only
    // compare references. Two null arrays count as equal, and a null array never equals an empty
    // one.
    return Objects.equals(this.alias, ekeyV2PLCIR.alias) &&
        Objects.equals(this.designid, ekeyV2PLCIR.designid) &&
        Objects.equals(this.mcu, ekeyV2PLCIR.mcu) &&
        Objects.equals(this.domain, ekeyV2PLCIR.domain) &&
        Objects.equals(this.mac, ekeyV2PLCIR.mac) &&
        Objects.equals(this.externalType, ekeyV2PLCIR.externalType) &&
        Arrays.equals(this.advertisingkey, ekeyV2PLCIR.advertisingkey) &&
        Arrays.equals(this.payload, ekeyV2PLCIR.payload) &&
        Objects.equals(this.payloadSize, ekeyV2PLCIR.payloadSize) &&
        Objects.equals(this.canShare, ekeyV2PLCIR.canShare) &&
        Objects.equals(this.canDelete, ekeyV2PLCIR.canDelete) &&
        Objects.equals(this.canRemote, ekeyV2PLCIR.canRemote) &&
        Objects.equals(this.vstart, ekeyV2PLCIR.vstart) &&
        Objects.equals(this.start, ekeyV2PLCIR.start) &&
        Objects.equals(this.end, ekeyV2PLCIR.end) &&
        Objects.equals(this.permissions, ekeyV2PLCIR.permissions) &&
        Objects.equals(this.link, ekeyV2PLCIR.link);
  }

  @Override
  public int hashCode() {
    // Each byte array is first reduced with Arrays.hashCode (0 for null), so arrays with equal
    // contents give the same hash, as equals requires. The other fields go straight into
    // Objects.hash.
    return Objects.hash(alias, designid, mcu, domain, mac, externalType, Arrays.hashCode(advertisingkey), Arrays.hashCode(payload), payloadSize, canShare, canDelete, canRemote, vstart, start, end, permissions, link);
  }


  @Override
  public String toString() {
    // Builds one labelled line per field inside a "class EkeyV2PLCIR { ... }" block, in the order
    // the fields are declared.
    StringBuilder sb = new StringBuilder();
    sb.append("class EkeyV2PLCIR {\n");
    
    sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
    sb.append("    designid: ").append(toIndentedString(designid)).append("\n");
    sb.append("    mcu: ").append(toIndentedString(mcu)).append("\n");
    sb.append("    domain: ").append(toIndentedString(domain)).append("\n");
    sb.append("    mac: ").append(toIndentedString(mac)).append("\n");
    sb.append("    externalType: ").append(toIndentedString(externalType)).append("\n");
    sb.append("    advertisingkey: ").append(toIndentedString(advertisingkey)).append("\n");
    sb.append("    payload: ").append(toIndentedString(payload)).append("\n");
    sb.append("    payloadSize: ").append(toIndentedString(payloadSize)).append("\n");
    sb.append("    canShare: ").append(toIndentedString(canShare)).append("\n");
    sb.append("    canDelete: ").append(toIndentedString(canDelete)).append("\n");
    sb.append("    canRemote: ").append(toIndentedString(canRemote)).append("\n");
    sb.append("    vstart: ").append(toIndentedString(vstart)).append("\n");
    sb.append("    start: ").append(toIndentedString(start)).append("\n");
    sb.append("    end: ").append(toIndentedString(end)).append("\n");
    sb.append("    permissions: ").append(toIndentedString(permissions)).append("\n");
    // link's own toString may span several lines; toIndentedString shifts those lines right so
    // they nest under this label.
    sb.append("    link: ").append(toIndentedString(link)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the word null, so no toString() call is made on it.
    if (o == null) {
      return "null";
    }
    // Example: a nested value that prints as "class Link {\n    name: x\n}" becomes "class Link
    // {\n        name: x\n    }". Its body moves one level deeper, and its closing brace lines up
    // with this object's field labels.
    return o.toString().replace("\n", "\n    ");
  }

}
