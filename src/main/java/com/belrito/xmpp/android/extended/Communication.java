package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

/**
 * One number or address of an address book entry; its type is one of the
 * PrivateStorageElements VALUE_ names (or any other text for other numbers).
 */
public class Communication {

    private String type;
    private String number;
    private String pinOne;
    private String pinTwo;

    public Communication(String type, String number, String pinOne, String pinTwo) {
	this.type = type;
	this.number = number;
	this.pinOne = pinOne;
	this.pinTwo = pinTwo;
    }

    public String getType() {
	return type;
    }

    public String getNumber() {
	return number;
    }

    public void setNumber(String number) {
	this.number = number;
    }

    public String getPinOne() {
	return pinOne;
    }

    public String getPinTwo() {
	return pinTwo;
    }

    /**
     * The number followed by the conference PIN, if any, after a pause: "5550100,1234#".
     */
    public String getNumberToBeDialed() {
	if (TextUtils.isEmpty(pinOne)) {
	    return number;
	}
	return number + "," + pinOne + "#";
    }
}
