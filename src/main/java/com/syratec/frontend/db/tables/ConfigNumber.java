package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigNumber table. numberId and userId are the numeric row ids; numberUid is the
 * id the API uses.
 */
public class ConfigNumber {

	/** The number id. */
	private long numberId;

	/** The number uid. */
	private String numberUid;

	/** The numeric id of the user owning the number. */
	private long userId;

	/** The number. */
	private String number;

	/** The international code. */
	private int intlCode;

	/** The country code. */
	private int countryCode;

	/** The area code. */
	private int areaCode;

	/**
	 * Instantiates a new config number.
	 */
	public ConfigNumber() {
		this.numberId = 0;
		this.numberUid = null;
		this.userId = 0;
		this.number = null;
		this.intlCode = 0;
		this.countryCode = 0;
		this.areaCode = 0;
	}

	public void setNumberId(long numberId) {
		this.numberId = numberId;
	}

	public void setNumberUid(String numberUid) {
		this.numberUid = numberUid;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getIntlCode() {
		return intlCode;
	}

	public void setIntlCode(int intlCode) {
		this.intlCode = intlCode;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public int getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	@Override
	public String toString() {
		return "ConfigNumber [numberId=" + numberId + "][numberUid=" + numberUid + "][userId=" + userId
				+ "][number=" + number + "][intlCode=" + intlCode + "][countryCode=" + countryCode
				+ "][areaCode=" + areaCode + "]";
	}
}
