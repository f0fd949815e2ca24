package com.belrito.android.xsilibrary.core;

/**
 * A feature access code, e.g. "Call Park" with code "*68".
 */
public class FeatureAccessCode {

	private String codeName;
	private String code;

	public FeatureAccessCode(String codeName, String code) {
		this.codeName = codeName;
		this.code = code;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getCode() {
		return code;
	}
}
