/*
 * Request body for a number, marked @XmlRootElement so JAXB can bind it. With JAXB's default
 * access, bound properties come from the public getter and setter pairs rather than the private
 * fields.
 */
package com.syratec.frontend.model.number;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PostNumberModel
{
	private String numberUid;
	private String userId;
	private String number;
	private int intlCode;
	private int countryCode;
	private int areaCode;

	/**
	 * This pair is named numberId while the field is numberUid, so the bound property is numberId;
	 * renaming the methods changes that name.
	 */
	public void setNumberId(String numberId)
	{
		this.numberUid = numberId;
	}

	public String getNumberId()
	{
		return numberUid;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return number;
	}

	public void setIntlCode(int intlCode)
	{
		this.intlCode = intlCode;
	}

	public int getIntlCode()
	{
		return intlCode;
	}

	public void setCountryCode(int countryCode)
	{
		this.countryCode = countryCode;
	}

	public int getCountryCode()
	{
		return countryCode;
	}

	public void setAreaCode(int areaCode)
	{
		this.areaCode = areaCode;
	}

	public int getAreaCode()
	{
		return areaCode;
	}
}
