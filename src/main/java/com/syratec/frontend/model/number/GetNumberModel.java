/*
 * Builds the read view of a number from a ConfigNumber row; the no-arg constructor and setters let
 * it be filled field by field instead. The number and its international, country and area codes
 * are copied as they are, while the owner is given as the user's uid looked up through
 * ConfigUserTable.
 */
package com.syratec.frontend.model.number;

import com.syratec.frontend.db.tables.ConfigNumber;
import com.syratec.frontend.db.tables.ConfigUserTable;
import com.syratec.frontend.manager.ExceptionManager;

public class GetNumberModel
{

	private static final ExceptionManager exception = ExceptionManager.instance();

	private String userId;
	private String number;
	private int intlCode;
	private int countryCode;
	private int areaCode;

	public GetNumberModel()
	{

	}

	public GetNumberModel(ConfigNumber configNumber)
	{
		// A missing row is reported through ExceptionManager with the number-id-not-found code
		// before any field is read.
		if (configNumber == null)
		{
			exception.thrw(ExceptionManager.NVOIP_NUMBER_NUMBER_ID_NOT_FOUND, "Could not find number when trying to get create number data ");
		}
		
		// userId holds the uid that ConfigUserTable gives for the row's user id, not the row's own
		// user id value.
		userId = ConfigUserTable.instance().getUserUid(configNumber.getUserId());
		number = configNumber.getNumber();
		intlCode = configNumber.getIntlCode();
		countryCode = configNumber.getCountryCode();
		areaCode = configNumber.getAreaCode();
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return this.userId;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return this.number;
	}

	public void setIntlCode(int intlCode)
	{
		this.intlCode = intlCode;
	}

	public int getIntlCode()
	{
		return this.intlCode;
	}

	public void setCountryCode(int countryCode)
	{
		this.countryCode = countryCode;
	}

	public int getCountryCode()
	{
		return this.countryCode;
	}

	public void setAreaCode(int areaCode)
	{
		this.areaCode = areaCode;
	}

	public int getAreaCode()
	{
		return this.areaCode;
	}
}
