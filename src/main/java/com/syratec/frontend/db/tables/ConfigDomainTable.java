package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.validation.DomainValidation;
import com.syratec.frontend.validation.FarmValidation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigDomainTable.
 */
public class ConfigDomainTable {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigDomainTable.class);

	/**
	 * volatile stops another thread from seeing the reference before the constructor has finished
	 * in the double-checked instance().
	 */
	private static volatile ConfigDomainTable configDomainTable = null;

	/**
	 * Instantiates a new config domain table.
	 */
	private ConfigDomainTable() {}

	/**
	 * Instance.
	 *
	 * @return the config domain table
	 */
	public static ConfigDomainTable instance() {
		if (configDomainTable == null) {
			synchronized(ConfigDomainTable.class) {
				// The check is repeated inside the lock, so two threads that both saw null still
				// create only one instance.
				if (configDomainTable == null) {
					configDomainTable = new ConfigDomainTable();
				}
			}
		}
		return configDomainTable;
	}

	/**
	 * Add configuration domain details.
	 *
	 * @param domainId the domain id
	 * @param farmId the farm id
	 * @param domainName the domain name
	 * @param vccUrl the vcc url
	 * @param type the type
	 * @return the DB result model
	 * @throws Exception the exception
	 */
	public DBResultModel add(
		String domainId,
		String farmId,
		String domainName,
		String vccUrl,
		String type			
	) 
   throws Exception
	{
		// The parameter named domainId holds the domain uid and is stored in the domainUid column.
		domainId = DomainValidation.instance().validateDomainUid(domainId, true, false);
		// The farm uid is validated here and then resolved to its row. The table stores the
		// numeric farmId, not the uid.
		farmId = FarmValidation.instance().validateFarmUid(farmId, false, true);
		domainName = DomainValidation.instance().validateDomainName(domainName);
		
		// get farm id for farm uid
		ConfigFarm row = ConfigFarmTable.instance().get(farmId);
		
		vccUrl = DomainValidation.instance().validateVccUrl(vccUrl);

    // When type is null or empty, the column is left out of the INSERT, so the column's default
    // value applies.
    if(type != null && (!type.isEmpty()) ){
			String query = "INSERT INTO ConfigDomain (domainUid, farmId, name, vccUrl, type) VALUES (?,?,?,?,?);";
			Object[] params = new Object[] {
				domainId,
				row.getFarmId(),
				domainName,
				vccUrl,
				type
			};
			return DBMysqlManager.instance().mysqlExecute(query, params);
		} else {
			String query = "INSERT INTO ConfigDomain (domainUid, farmId, name, vccUrl) VALUES (?,?,?,?);";
			Object[] params = new Object[] {
				domainId,
				row.getFarmId(),
				domainName,
				vccUrl
			};
			return DBMysqlManager.instance().mysqlExecute(query, params);
		}
	}

	/**
	 * Gets the row of ConfigDomain by domainUid.
	 *
	 * @param domainUid the domain uid
	 * @return the config domain by uid
	 */
	public ConfigDomain get(
		String domainUid
	)
	{
		String query = "SELECT * FROM ConfigDomain WHERE domainUid=?;";		
    Object[] params = new Object[] {
			domainUid
		};
		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}


	/**
	 * Gets the row of ConfigDomain by DomainId.
	 *
	 * @param domainId the domain id
	 * @return the by domain id
	 */
	public ConfigDomain getByDomainId(
		long domainId
	)
	{
		String query = "SELECT * FROM ConfigDomain WHERE domainId=?;";		
    Object[] params = new Object[] {
			domainId
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}
	
	/**
	 * Get a single value from ConfigDomain table. 
	 *
	 * @param domainUid the domain uid
	 * @return the domain id
	 */
	public String getDomainId(
		String domainUid
	)
	{
		// The numeric id is returned as a String.
		String query = "SELECT domainId FROM ConfigDomain WHERE domainUid=?;";
		
    Object[] params = new Object[] {
			domainUid
		};
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String domainId=DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if ( logger.isDebugEnabled() ) logger.debug("getDomainName from DB [" + domainId + "] ");
    return domainId;
	}
	
	/**
	 * Get a single value from ConfigDomain table.
	 *
	 * @param domainUid the domain uid
	 * @return the domain name
	 */
	public String getDomainName(
		String domainUid
	)
	{
		String query = "SELECT name FROM ConfigDomain WHERE domainUid=?;";
		
    Object[] params = new Object[] {
			domainUid
		};
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String name=DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if ( logger.isDebugEnabled() ) logger.debug("getDomainName from DB [" + name + "] ");
    return name;
	}
	
	/**
	 * Get a value of type for db from ConfigDomain table.
	 *
	 * @param domainUid the domain uid
	 * @return the type
	 */
	public String getType(
		String domainUid
	)
	{
		String query = "SELECT type FROM ConfigDomain WHERE domainUid=?;";
		
    Object[] params = new Object[] {
			domainUid
		};
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		Integer type=DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if ( logger.isDebugEnabled() ) logger.debug("getType from DB [" + type + "] ");
    return type == null ? null : Integer.toString(type);
	}
	
	public List<String> getDomainUids()
	{
		// The domainUid of every row.
		String query = "SELECT domainUid FROM ConfigDomain;";
		
    RowMapper<String> rowMapper = new StringMysqlRowMapper();
		List<String> list=DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null,rowMapper,true);
		// Returns null rather than an empty list when the table has no rows.
		if(list == null || list.isEmpty()){
			logger.warn("getDomainIds: No matching rows found in DB ");
			return null;
		}
    return list;
	}
	
	/* Get config domain using the conferenceUid */
	public ConfigDomain getByConferenceUid(
		String confUid
	)
	{
		// The domain is found through the conference's domainId. LIMIT 1 keeps one row if the join
		// yields several.
		String query = "SELECT * FROM ConfigDomain d JOIN StateConference\tc ON c.domainId\t= d.domainId WHERE c.conferenceUid=? LIMIT 1;";		
    Object[] params = new Object[] {
			confUid
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
    return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}

	/**
	 * Gets the ConfigDomain by user uid.
	 *
	 * @param userUid the user uid
	 * @return the by user uid
	 */
	public ConfigDomain getByUserUid(
		String userUid
	)
	{
		// Joins through ConfigUser.domainId, so the user must exist for any row to come back.
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigUser u on u.domainId = d.domainId WHERE u.userUid=? LIMIT 1;";		
    Object[] params = new Object[] {
			userUid
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}

	/**
	 * Gets the ConfigDomain by station uid.
	 *
	 * @param stationUid the station uid
	 * @return the by station uid
	 */
	public ConfigDomain getByStationUid(
		String stationUid
	)
	{
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigStation s on s.domainId = d.domainId WHERE s.stationUid=? LIMIT 1;";		
    Object[] params = new Object[] {
			stationUid
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}

	/**
	 * Gets the ConfigDomain for given call id.
	 *
	 * @param callId the call id
	 * @return the by call id
	 */
	public ConfigDomain getByCallId(
		String callId
	)
	{
		// The inner select is used as a single value, so at most one StateDialog row may match.
		// MySQL raises an error if the callId matches more than one row whose contact is not
		// "mod_sofia".
		String query = "SELECT * FROM ConfigDomain WHERE domainUid = (SELECT domainUid FROM StateDialog WHERE callId=? AND contact != ?) LIMIT 1";
		Object[] params = new Object[] {
			callId,
			"mod_sofia"
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}

	/**
	 * Deletes the config domain.
	 *
	 * @param domainUid the domain uid
	 * @return the DB result model
	 */
	public DBResultModel delete(
		String domainUid
	)
	{
		// The return value is ignored. Only the checks made inside the validation call apply
		// before the delete.
		DomainValidation.instance().validateDomainUid(domainUid, false, true);
		String query = "DELETE FROM ConfigDomain WHERE domainUid=?";		
    Object[] params = new Object[] {
			domainUid
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Update config domain details.
	 *
	 * @param domainId the domain id
	 * @param farmId the farm id
	 * @param name the name
	 * @param vccUrl the vcc url
	 * @param type the type
	 * @return the DBResultModel
	 */
	public DBResultModel update(
		String domainId,
		String farmId,
		String name,
		String vccUrl,
		String type
	)
	{
		// This holds at most four SET values plus the WHERE value, which is exactly five.
		Object[] params = new Object[5];
		int i = 0;
		String query = "UPDATE ConfigDomain SET ";
		// Only null or empty skips a column here. Whitespace-only values are written as given.
		if(vccUrl != null && (!vccUrl.isEmpty())) {
			vccUrl = DomainValidation.instance().validateVccUrl(vccUrl);			
			query += "vccUrl=?";
			params[i] = vccUrl;
			i++;
		}
		if(type != null && (!type.isEmpty())) {
			query += (i > 0 ? "," : "") + "type=?" ;
			params[i]= type;
			i++;
		}
		if(name != null && (!name.isEmpty())) {
			query += (i > 0 ? "," : "") + "name=?";
			params[i]= name;
			i++;
		}
		// The farm uid is converted to the numeric farmId before it is bound, the same as in add.
		if(farmId != null && (!farmId.isEmpty())) {
			farmId = FarmValidation.instance().validateFarmUid(farmId, false, true);		
			ConfigFarm row = ConfigFarmTable.instance().get(farmId);
			query += (i > 0 ? "," : "") + "farmId=?";
			params[i] = row.getFarmId();
			i++;
		}
		// The WHERE value is bound last because its placeholder follows every SET placeholder.
		query += " WHERE domainUid=?";
		params[i] = domainId;
		i++;
		// Trims the array to exactly the number of "?" in the query. For example, with only name
		// set, i is 2.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i );
		return DBMysqlManager.instance().mysqlExecute(query,final_params);
	}
	
	/**
	 * Gets the ConfigDomain by station user.
	 *
	 * @param user the user
	 * @return the by station user
	 */
	public ConfigDomain getByStationUser(
		String user
	)
	{
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigStation s on s.domainId = d.domainId WHERE s.username=? LIMIT 1;";		
    Object[] params = new Object[] {
			user
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}
	
	/**
	 * Gets the ConfigDomain by station number.
	 *
	 * @param number the number
	 * @return the by station number
	 */
	public ConfigDomain getByStationNumber(
		String number
	)
	{
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigStation s on s.domainId = d.domainId WHERE s.number=? LIMIT 1;";		
    Object[] params = new Object[] {
			number
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}
	
	/**
	 * Gets the ConfigDomain by a user's number.
	 *
	 * @param number the number
	 * @return the by number
	 */
	public ConfigDomain getByNumber(
		String number
	)
	{
		// Two joins: the number's user, then that user's domain. LIMIT 1 keeps one row if the
		// number is listed more than once.
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigUser u on u.domainId = d.domainId JOIN ConfigNumber s on s.userId = u.userId WHERE s.number=? LIMIT 1;";		
    Object[] params = new Object[] {
			number
		};
    RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
	}

}
