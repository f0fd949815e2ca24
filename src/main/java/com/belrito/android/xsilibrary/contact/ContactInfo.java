/*
 * Holds one contact's names, phone numbers, ids, email address and source type; it is serializable
 * and ordered by display name. Equality and hashing use seven fields (display name, extension, id,
 * impId, number, mobile, email), with null and empty treated alike. First name, last name and type
 * play no part in equality or hashing. getDefaultNumber picks the first non-empty of number,
 * extension and mobile for display.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import com.belrito.android.utils.PhoneNumberFormatter;

import java.io.Serializable;

public class ContactInfo implements Serializable, Comparable<ContactInfo> {
  private static final long serialVersionUID = 5920747593737545025L;
  
  /**
   * Source kinds stored in type. A new object reports ALL, since the int field starts at 0, and no
   * isX method tests for ALL.
   */
  public static final int ALL = 0;
  public static final int ENTERPRISE = 1;
  public static final int LOCAL = 2;
  public static final int EXCHANGE = 3;
  public static final int LDAP = 4;
  public static final int ACTIVESYNC = 5;
  
  private String displayName, firstName, lastName, number, extension, mobile, id, impId, emailAddress;
  private int type;
  
  //getters
  public String getNumber() {
    return number;
  }  
  
  public String getExtension() {
    return extension;
  }  
  
  public String getMobile() {
    return mobile;
  }
  
  public String getDisplayName() {    
    return displayName;
  }
  
  /**
   * The order of priority is number, then extension, then mobile, each formatted. For example, a
   * null number with extension "1234" gives the formatted "1234", and all three empty gives "".
   */
  public String getDefaultNumber() {
    String defaultPhone = "";
    if (!TextUtils.isEmpty(number)) {
      defaultPhone = PhoneNumberFormatter.formatNumber(number);
    } else if (!TextUtils.isEmpty(extension)) {
      defaultPhone = PhoneNumberFormatter.formatNumber(extension);
    } else if (!TextUtils.isEmpty(mobile)) {
      defaultPhone = PhoneNumberFormatter.formatNumber(mobile);
    }
    return defaultPhone;
  }
  
  public String getFirstName() {
    return firstName;
  }
  
  public String getLastName() {
    return lastName;
  }
  
  //setters
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }
  
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }
  
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  
  public void setNumber(String number) {
    this.number = number;
  }
  
  public void setExtension(String extension) {
    this.extension = extension;
  }
  
  public void setMobile(String mobile) {
    this.mobile = mobile;
  }
  
  public String getImpId() {
    return impId;
  }
 
  
  public void setImpId(String impId) {
    this.impId = impId;
  }
  
  public String getEmailAddress() {
    return emailAddress;
  }
  
  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }
  
  public boolean isLocal() {
    return type == LOCAL;
  }
  
  public boolean isDirectory() {
    return type == ENTERPRISE;
  }
  
  public boolean isExchange() {
    return type == EXCHANGE;
  }
  
  public boolean isLDAP() {
    return type == LDAP;
  }
  
  public boolean isActiveSync() {
    return type == ACTIVESYNC;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  @Override
  public boolean equals(Object o) { 
    if (this == o) {
      return true;
    }
    if (!(o instanceof ContactInfo)) {
      return false;
    }
    ContactInfo cInfo = (ContactInfo) o;
    // Type, first name and last name are left out, so two entries from different sources with the
    // same seven fields are equal.
    if (!isFieldEqual(displayName, cInfo.displayName) ||
        !isFieldEqual(extension, cInfo.extension) ||
        !isFieldEqual(id, cInfo.id) ||
        !isFieldEqual(impId, cInfo.impId) ||
        !isFieldEqual(number, cInfo.number) ||
        !isFieldEqual(mobile, cInfo.mobile) ||
        !isFieldEqual(emailAddress, cInfo.emailAddress)) {
      return false;
    }
    return true;
  }
  
  /**
   * Null and "" count as the same value, so a null extension equals an empty one; otherwise this
   * is a case-sensitive String.equals.
   */
  private boolean isFieldEqual(String field1, String field2) {
    if ((TextUtils.isEmpty(field1) && TextUtils.isEmpty(field2)) ||
        (!TextUtils.isEmpty(field1) && field1.equals(field2))) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Hashes the same seven fields as equals, so equal objects always hash alike.
    int result = 71;
    result = 31 * result + fieldHashCode(displayName);
    result = 31 * result + fieldHashCode(extension);
    result = 31 * result + fieldHashCode(mobile);
    result = 31 * result + fieldHashCode(id);
    result = 31 * result + fieldHashCode(impId);
    result = 31 * result + fieldHashCode(number);
    result = 31 * result + fieldHashCode(emailAddress);    
    return result; 
  }

  // null hashes like an empty string, matching isFieldEqual
  private int fieldHashCode(String field) {
    return field == null ? 0 : field.hashCode();
  }

  @Override
  public int compareTo(ContactInfo another) {
    // Ordering is case-sensitive on display name, so "Zoe" sorts before "adam". Both display names
    // must be non-null, or a NullPointerException is thrown.
    String name1 = this.displayName;
    String name2 = another.displayName;
    return name1.compareTo(name2);
  }
  
}
