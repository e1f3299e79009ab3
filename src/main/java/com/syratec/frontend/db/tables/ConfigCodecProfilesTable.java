/*
 * Gives singleton access to the ConfigCodecProfiles table through DBMysqlManager, using
 * parameterized SQL throughout. add and update first pass the codec uid through
 * SipProviderValidation and write the value it returns. Reads by uid or by numeric id go through
 * ConfigCodecProfilesMysqlRowMapper, and getCodecId goes through StringMysqlRowMapper. In add,
 * update, delete and get, the parameter named codecId carries the codecUid value, not the numeric
 * codecId column.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.validation.SipProviderValidation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigCodecProfilesTable.
 */
public class ConfigCodecProfilesTable {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigCodecProfilesTable.class);

	private static volatile ConfigCodecProfilesTable configCodecProfilesTable = null;

	private ConfigCodecProfilesTable() {}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two racing threads from both constructing one. The volatile field makes
	 * the finished instance visible to other threads.
	 */
	public static ConfigCodecProfilesTable instance() {
		if (configCodecProfilesTable == null) {
			synchronized(ConfigCodecProfilesTable.class) {
				if (configCodecProfilesTable == null) {
					logger.debug("Creating new instance of codec profiles ");
					configCodecProfilesTable = new ConfigCodecProfilesTable();
				}
			}
		}
		return configCodecProfilesTable;
	}

	/* Add a codec profile */
	public DBResultModel add(
		String codecId,
		String codecs,
		String flag,
		String ptime,
		String ptype
	)
	{
		if ( logger.isDebugEnabled() ) {
			logger.debug("ConfigCodecProfilesTable add [codecId=" + codecId + 
				"][flag=" + flag + 
				"][ptime=" + ptime +
				"][ptype=" + ptype + "] "
			);
		}

		codecId = SipProviderValidation.instance().validateCodecUid(codecId, true, false);

    // codecId is not in the column list, so the database supplies it.
    String query = "INSERT INTO ConfigCodecProfiles (codecUid, codecs, flag, ptime, ptype) VALUES (?,?,?,?,?);";
    
    Object[] params = new Object[] {
			codecId,
			codecs,
			flag,
			ptime,
			ptype
		};
    return DBMysqlManager.instance().mysqlExecute(query,params);
	}

	/* Update the codecs */
	public DBResultModel update(
		String codecId,
		String codecs,
		String flag,
		String ptime,
		String ptype
	)
	{
		// There are ten slots, but at most five are filled: four optional columns plus the uid for
		// the WHERE clause.
		Object[] params = new Object[10];
		int i = 0;
		codecId = SipProviderValidation.instance().validateCodecUid(codecId, false, true);

		String query = "UPDATE ConfigCodecProfiles SET ";
		// A column is set only when its value is non-null and not blank, so whitespace-only input
		// leaves that column unchanged. Example: codecs="g711", flag=" ", ptime="20", ptype=null
		// gives SET codecs=?,ptime=? WHERE codecUid=? with params g711, 20, uid.
		if(codecs != null && (!codecs.isEmpty()) && (!codecs.trim().isEmpty())) {
			if(i>0)
				query += ",codecs=?";
			else
				query += "codecs=?";
			params[i]= codecs;
			i++;
		}

		if(flag != null && (!flag.isEmpty())&& (!flag.trim().isEmpty())) {
			if(i>0)
				query += ",flag=?";
			else
				query += "flag=?";
			params[i]= flag;
			i++;
		}

		if(ptime != null && (!ptime.isEmpty())&& (!ptime.trim().isEmpty())) {
			if(i>0)
				query += ",ptime=?";
			else
				query += "ptime=?";
			params[i]= ptime;
			i++;
		}

		if(ptype != null && (!ptype.isEmpty())&& (!ptype.trim().isEmpty())) {
			if(i>0)
				query += ",ptype=?";
			else
				query += "ptype=?";
			params[i]= ptype;
			i++;
		}

		query += " WHERE codecUid=?";
		// The uid is always the last parameter, matching the WHERE placeholder that is appended
		// last.
		params[i]= codecId;
		i++;

		// Trimmed to i entries so the parameter count equals the number of placeholders.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i );
		return DBMysqlManager.instance().mysqlExecute(query,final_params);
	}

	/* Get the CodecId from codecUid */
	public String getCodecId(
		String codecUid
	)
	{
		String query = "SELECT * FROM ConfigCodecProfiles WHERE codecUid=? LIMIT 1;";
    Object[] params = new Object[] {
			codecUid
		};
    RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String codecId=DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if ( logger.isDebugEnabled() ) logger.debug("getCodecId from DB [" + codecId + "] ");
    return codecId;
	}
	
	/* Get the row by codecId */
	public ConfigCodecProfiles getById(
		long codecId
	)
	{
		String query = "SELECT * FROM ConfigCodecProfiles WHERE codecId=? LIMIT 1;";
    Object[] params = new Object[] {
			codecId
		};
    RowMapper<ConfigCodecProfiles> rowMapper = new ConfigCodecProfilesMysqlRowMapper();
		ConfigCodecProfiles row=DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		// A missing row is logged as a warning and returned as null, so callers must check for
		// null.
		if(row==null){
			logger.warn("get: No sip codec profile found in DB for the codecId:"+codecId);
			return null;
    }
    return row;
	}

	/* Delete the codec profile */
	public DBResultModel delete(
		String codecId
	)
	{
		// Unlike add and update, delete passes the uid to the query without validation.
		String query = "DELETE FROM ConfigCodecProfiles WHERE codecUid=?";
		
    Object[] params = new Object[] {
			codecId
		};
    return DBMysqlManager.instance().mysqlExecute(query,params);
	}

	/* Get the row by codecUid */
	public ConfigCodecProfiles get(
		String codecId
	)
	{
		// Same lookup shape as getById, but keyed on codecUid.
		String query = "SELECT * FROM ConfigCodecProfiles WHERE codecUid=? LIMIT 1;";
    Object[] params = new Object[] {
			codecId
		};
    RowMapper<ConfigCodecProfiles> rowMapper = new ConfigCodecProfilesMysqlRowMapper();
		ConfigCodecProfiles row=DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if(row==null){
			logger.warn("get: No sip codec profile found in DB for the codecId:"+codecId);
			return null;
    }
    return row;
	}
	 
}
