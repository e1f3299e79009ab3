package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.validation.NumberValidation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigNumberTable. A number belongs to a user through the numeric userId; the API names
 * numbers and users by their uids.
 */
public class ConfigNumberTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigNumberTable.class);
	private static final ExceptionManager exception = ExceptionManager.instance();

	/**
	 * volatile stops another thread from seeing the reference before the constructor has finished
	 * in the double-checked instance().
	 */
	private static volatile ConfigNumberTable configNumberTable = null;

	private ConfigNumberTable() {}

	public static ConfigNumberTable instance() {
		if (configNumberTable == null) {
			synchronized(ConfigNumberTable.class) {
				if (configNumberTable == null) {
					configNumberTable = new ConfigNumberTable();
				}
			}
		}
		return configNumberTable;
	}

	/**
	 * Adds a number to the user with the given uid; the user uid is resolved to the numeric userId.
	 *
	 * @param numberUid the number uid
	 * @param number the number
	 * @param userUid the user uid
	 * @param intlCode the international code
	 * @param countryCode the country code
	 * @param areaCode the area code
	 * @return the DB result model
	 */
	public DBResultModel add(
		String numberUid,
		String number,
		String userUid,
		int intlCode,
		int countryCode,
		int areaCode
	)
	{
		if ( logger.isDebugEnabled() ) {
			logger.debug("ConfigNumberTable add [numberUid=" + numberUid + "][number=" + number + "][userUid=" + userUid + "] ");
		}
		numberUid = NumberValidation.instance().validateNumberId(numberUid, false);
		number = NumberValidation.instance().validateNumber(number, true, false);

		ConfigUser userRow = ConfigUserTable.instance().getUserRow(userUid, false);
		if(userRow == null) {
			exception.thrw(ExceptionManager.NUMBER_USER_ID_DOES_NOT_EXIST, "The user id [" + userUid + "] of the number [" + numberUid + "] does not exist ");
		}

		String query = "INSERT INTO ConfigNumber (numberUid, userId, number, intlCode, countryCode, areaCode) VALUES (?,?,?,?,?,?);";
		Object[] params = new Object[] {
			numberUid,
			userRow.getUserId(),
			number,
			intlCode,
			countryCode,
			areaCode
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Gets the row of ConfigNumber by numberUid, or null when there is none.
	 *
	 * @param numberUid the number uid
	 * @param isExists true to report a missing number through the exception manager
	 * @return the config number
	 */
	public ConfigNumber get(
		String numberUid,
		boolean isExists
	)
	{
		String query = "SELECT * FROM ConfigNumber WHERE numberUid=?;";
		Object[] params = new Object[] {
			numberUid
		};
		RowMapper<ConfigNumber> rowMapper = new ConfigNumberMysqlRowMapper();
		ConfigNumber row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if(row == null && isExists) {
			exception.thrw(ExceptionManager.NUMBER_NUMBER_ID_DOES_NOT_EXIST, "The number id [" + numberUid + "] does not exist ");
		}
		return row;
	}

	/**
	 * Deletes the number.
	 *
	 * @param numberUid the number uid
	 * @return the DB result model
	 */
	public DBResultModel delete(
		String numberUid
	)
	{
		String query = "DELETE FROM ConfigNumber WHERE numberUid=?";
		Object[] params = new Object[] {
			numberUid
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * True when exactly one row has this numberUid.
	 */
	public boolean isNumberIdExist(String numberUid) {
		return DBMysqlManager.instance().isStringColExist("numberUid", numberUid, "ConfigNumber");
	}
}
