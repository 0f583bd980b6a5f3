/*
 * Holds fifteen string fields that Gson reads from and writes to JSON under the key given in each
 * @SerializedName. Every field has a chaining method that assigns the value and returns this, plus
 * a getter and setter that store or return the value unchanged, so no stored text is parsed here.
 * equals and hashCode use all fields, toString prints them in declaration order, and instances
 * share no state.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Each field starts null, so any key missing from the JSON reads back as null through its getter.
 */
public class EkeyV3GroupLink   {
  @SerializedName("name")
  private String name = null;

  @SerializedName("type")
  private String type = null;

  @SerializedName("mac")
  private String mac = null;

  /**
   * created, start, vstart and end are plain strings. This class does no date parsing and no
   * ordering check between them, so start may hold a later value than end without error.
   */
  @SerializedName("created")
  private String created = null;

  @SerializedName("start")
  private String start = null;

  @SerializedName("visible")
  private String visible = null;

  @SerializedName("vstart")
  private String vstart = null;

  @SerializedName("end")
  private String end = null;

  @SerializedName("interval")
  private String interval = null;

  @SerializedName("mobilelife")
  private String mobilelife = null;

  /**
   * dailystart, dailyend, timezone, weeks and weekdays are stored as the exact text given, with no
   * check that they agree with each other.
   */
  @SerializedName("dailystart")
  private String dailystart = null;

  @SerializedName("dailyend")
  private String dailyend = null;

  @SerializedName("timezone")
  private String timezone = null;

  @SerializedName("weeks")
  private String weeks = null;

  @SerializedName("weekdays")
  private String weekdays = null;

  /**
   * Returns this so several fields can be set in one expression, e.g. new
   * EkeyV3GroupLink().name(n).type(t).mac(m). setName makes the same assignment but returns
   * nothing.
   */
  public EkeyV3GroupLink name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Group name
   * @return name
   **/
  @ApiModelProperty("")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public EkeyV3GroupLink type(String type) {
    this.type = type;
    return this;
  }

  /**
   * Group type
   * @return type
   **/
  @ApiModelProperty("")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public EkeyV3GroupLink mac(String mac) {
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

  public EkeyV3GroupLink created(String created) {
    this.created = created;
    return this;
  }

  @ApiModelProperty("")
  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public EkeyV3GroupLink start(String start) {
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

  public EkeyV3GroupLink visible(String visible) {
    this.visible = visible;
    return this;
  }

  @ApiModelProperty("")
  public String getVisible() {
    return visible;
  }

  public void setVisible(String visible) {
    this.visible = visible;
  }

  public EkeyV3GroupLink vstart(String vstart) {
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

  public EkeyV3GroupLink end(String end) {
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

  public EkeyV3GroupLink interval(String interval) {
    this.interval = interval;
    return this;
  }

  @ApiModelProperty("")
  public String getInterval() {
    return interval;
  }

  public void setInterval(String interval) {
    this.interval = interval;
  }

  public EkeyV3GroupLink mobilelife(String mobilelife) {
    this.mobilelife = mobilelife;
    return this;
  }

  @ApiModelProperty("")
  public String getMobilelife() {
    return mobilelife;
  }

  public void setMobilelife(String mobilelife) {
    this.mobilelife = mobilelife;
  }

  public EkeyV3GroupLink dailystart(String dailystart) {
    this.dailystart = dailystart;
    return this;
  }

  @ApiModelProperty("")
  public String getDailystart() {
    return dailystart;
  }

  public void setDailystart(String dailystart) {
    this.dailystart = dailystart;
  }

  public EkeyV3GroupLink dailyend(String dailyend) {
    this.dailyend = dailyend;
    return this;
  }

  @ApiModelProperty("")
  public String getDailyend() {
    return dailyend;
  }

  public void setDailyend(String dailyend) {
    this.dailyend = dailyend;
  }

  public EkeyV3GroupLink timezone(String timezone) {
    this.timezone = timezone;
    return this;
  }

  @ApiModelProperty("")
  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public EkeyV3GroupLink weeks(String weeks) {
    this.weeks = weeks;
    return this;
  }

  @ApiModelProperty("")
  public String getWeeks() {
    return weeks;
  }

  public void setWeeks(String weeks) {
    this.weeks = weeks;
  }

  public EkeyV3GroupLink weekdays(String weekdays) {
    this.weekdays = weekdays;
    return this;
  }

  @ApiModelProperty("")
  public String getWeekdays() {
    return weekdays;
  }

  public void setWeekdays(String weekdays) {
    this.weekdays = weekdays;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() keeps equals symmetric: a subclass instance is never equal to a plain
    // EkeyV3GroupLink.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EkeyV3GroupLink ekeyV3GroupLink = (EkeyV3GroupLink) o;
    // Objects.equals treats two nulls as equal and compares strings case-sensitively, so "ABC" and
    // "abc" in mac make two links unequal.
    return Objects.equals(this.name, ekeyV3GroupLink.name) &&
        Objects.equals(this.type, ekeyV3GroupLink.type) &&
        Objects.equals(this.mac, ekeyV3GroupLink.mac) &&
        Objects.equals(this.created, ekeyV3GroupLink.created) &&
        Objects.equals(this.start, ekeyV3GroupLink.start) &&
        Objects.equals(this.visible, ekeyV3GroupLink.visible) &&
        Objects.equals(this.vstart, ekeyV3GroupLink.vstart) &&
        Objects.equals(this.end, ekeyV3GroupLink.end) &&
        Objects.equals(this.interval, ekeyV3GroupLink.interval) &&
        Objects.equals(this.mobilelife, ekeyV3GroupLink.mobilelife) &&
        Objects.equals(this.dailystart, ekeyV3GroupLink.dailystart) &&
        Objects.equals(this.dailyend, ekeyV3GroupLink.dailyend) &&
        Objects.equals(this.timezone, ekeyV3GroupLink.timezone) &&
        Objects.equals(this.weeks, ekeyV3GroupLink.weeks) &&
        Objects.equals(this.weekdays, ekeyV3GroupLink.weekdays);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal links always hash alike; a null field
    // contributes 0 inside Objects.hash.
    return Objects.hash(name, type, mac, created, start, visible, vstart, end, interval, mobilelife, dailystart, dailyend, timezone, weeks, weekdays);
  }


  @Override
  public String toString() {
    // The output is "class EkeyV3GroupLink {", then one indented "field: value" line per field,
    // then a closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class EkeyV3GroupLink {\n");
    
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    mac: ").append(toIndentedString(mac)).append("\n");
    sb.append("    created: ").append(toIndentedString(created)).append("\n");
    sb.append("    start: ").append(toIndentedString(start)).append("\n");
    sb.append("    visible: ").append(toIndentedString(visible)).append("\n");
    sb.append("    vstart: ").append(toIndentedString(vstart)).append("\n");
    sb.append("    end: ").append(toIndentedString(end)).append("\n");
    sb.append("    interval: ").append(toIndentedString(interval)).append("\n");
    sb.append("    mobilelife: ").append(toIndentedString(mobilelife)).append("\n");
    sb.append("    dailystart: ").append(toIndentedString(dailystart)).append("\n");
    sb.append("    dailyend: ").append(toIndentedString(dailyend)).append("\n");
    sb.append("    timezone: ").append(toIndentedString(timezone)).append("\n");
    sb.append("    weeks: ").append(toIndentedString(weeks)).append("\n");
    sb.append("    weekdays: ").append(toIndentedString(weekdays)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field appears as the literal text null.
    if (o == null) {
      return "null";
    }
    // Only multi-line values change, because each newline gains four spaces. A value "a\nb" prints
    // as "a\n    b", so its second line stays aligned under the field labels.
    return o.toString().replace("\n", "\n    ");
  }

}
