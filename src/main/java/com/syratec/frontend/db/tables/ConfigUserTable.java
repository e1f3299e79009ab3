package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.model.user.GetUserModel;
import com.syratec.frontend.validation.UserValidation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigUserTable. Users belong to a domain through the numeric domainId; the API names
 * users and domains by their uids.
 */
public class ConfigUserTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigUserTable.class);
	private static final ExceptionManager exception = ExceptionManager.instance();

	/**
	 * volatile stops another thread from seeing the reference before the constructor has finished
	 * in the double-checked instance().
	 */
	private static volatile ConfigUserTable configUserTable = null;

	private ConfigUserTable() {}

	public static ConfigUserTable instance() {
		if (configUserTable == null) {
			synchronized(ConfigUserTable.class) {
				if (configUserTable == null) {
					configUserTable = new ConfigUserTable();
				}
			}
		}
		return configUserTable;
	}

	/**
	 * Adds a user to the domain with the given uid. Each value passes through UserValidation and
	 * what it returns is stored; the domain uid is resolved to the numeric domainId.
	 *
	 * @param userUid the user uid
	 * @param domainUid the domain uid
	 * @param firstName the first name
	 * @param lastName the last name
	 * @param type the type
	 * @return the DB result model
	 */
	public DBResultModel add(
		String userUid,
		String domainUid,
		String firstName,
		String lastName,
		String type
	)
	{
		userUid = UserValidation.instance().validateUserUid(userUid, true, false);
		firstName = UserValidation.instance().validateFirstName(firstName);
		lastName = UserValidation.instance().validateLastName(lastName);
		int intType = UserValidation.instance().validateUserType(type);

		ConfigDomain domainRow = ConfigDomainTable.instance().get(domainUid);
		if(domainRow == null) {
			exception.thrw(ExceptionManager.NVOIP_USER_DOMAIN_NOT_FOUND, "The domain [" + domainUid + "] of the user [" + userUid + "] is not available in the DB ");
		}

		String query = "INSERT INTO ConfigUser (userUid, domainId, firstName, lastName, type) VALUES (?,?,?,?,?);";
		Object[] params = new Object[] {
			userUid,
			domainRow.getDomainId(),
			firstName,
			lastName,
			intType
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Gets the row of ConfigUser by userUid, or null when there is none.
	 *
	 * @param userUid the user uid
	 * @param isExists true to report a missing user through the exception manager
	 * @return the config user
	 */
	public ConfigUser getUserRow(
		String userUid,
		boolean isExists
	)
	{
		String query = "SELECT * FROM ConfigUser WHERE userUid=?;";
		Object[] params = new Object[] {
			userUid
		};
		RowMapper<ConfigUser> rowMapper = new ConfigUserMysqlRowMapper();
		ConfigUser row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if(row == null && isExists) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_DOES_NOT_EXIST, "The user id [" + userUid + "] does not exist ");
		}
		return row;
	}

	/**
	 * Get the user uid of the row with the numeric userId.
	 *
	 * @param userId the user id
	 * @return the user uid
	 */
	public String getUserUid(
		long userId
	)
	{
		String query = "SELECT userUid FROM ConfigUser WHERE userId=?;";
		Object[] params = new Object[] {
			userId
		};
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String userUid = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if ( logger.isDebugEnabled() ) logger.debug("getUserUid from DB [" + userUid + "] ");
		return userUid;
	}

	/**
	 * Returns every user uid, or null rather than an empty list when the table has no rows.
	 */
	public List<String> getUserUids()
	{
		String query = "SELECT userUid FROM ConfigUser;";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		List<String> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, true);
		if(list == null || list.isEmpty()) {
			logger.warn("getUserUids: No matching rows found in DB ");
			return null;
		}
		return list;
	}

	/**
	 * The users of the domain with the given uid as user views, or null when it has none.
	 *
	 * @param domainUid the domain uid
	 * @return the users
	 */
	public List<GetUserModel> getUsersDomainModel(
		String domainUid
	)
	{
		String query = "SELECT u.* FROM ConfigUser u JOIN ConfigDomain d ON u.domainId = d.domainId WHERE d.domainUid=?;";
		Object[] params = new Object[] {
			domainUid
		};
		RowMapper<ConfigUser> rowMapper = new ConfigUserMysqlRowMapper();
		List<ConfigUser> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if(list == null || list.isEmpty()) {
			return null;
		}
		List<GetUserModel> users = new ArrayList<GetUserModel>();
		for(ConfigUser user : list) {
			users.add(new GetUserModel(user));
		}
		return users;
	}

	/**
	 * Deletes the user. The uid must exist.
	 *
	 * @param userUid the user uid
	 * @return the DB result model
	 */
	public DBResultModel delete(
		String userUid
	)
	{
		userUid = UserValidation.instance().validateUserUid(userUid, false, true);
		String query = "DELETE FROM ConfigUser WHERE userUid=?";
		Object[] params = new Object[] {
			userUid
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * True when exactly one row has the value in the column. colName goes into the SQL text as given.
	 */
	public boolean isColExist(String colName, String value) {
		return DBMysqlManager.instance().isStringColExist(colName, value, "ConfigUser");
	}
}
