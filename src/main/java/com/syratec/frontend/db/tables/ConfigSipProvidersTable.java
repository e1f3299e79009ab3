/*
 * Stores SIP providers in ConfigSipProviders, which callers name by providerUid. One lazily
 * created instance serves all callers. add and update pass the uid and name through
 * SipProviderValidation and turn a codec uid into the numeric codecId through
 * ConfigCodecProfilesTable before writing with DBMysqlManager. get and getByName map rows with
 * ConfigSipProvidersMysqlRowMapper and return null when nothing matches.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.validation.SipProviderValidation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigSipProvidersTable. Providers are named by their uid; the codec is given by its
 * codec uid and stored as the numeric codecId.
 */
public class ConfigSipProvidersTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigSipProvidersTable.class);

	/**
	 * volatile makes a thread that sees a non-null value also see the finished constructor under
	 * the double-checked locking below.
	 */
	private static volatile ConfigSipProvidersTable configSipProvidersTable = null;

	private ConfigSipProvidersTable() {}

	public static ConfigSipProvidersTable instance() {
		// The outer check skips the lock once the instance exists; the inner one, under the class
		// lock, stops two threads that both saw null from each creating an instance.
		if (configSipProvidersTable == null) {
			synchronized(ConfigSipProvidersTable.class) {
				if (configSipProvidersTable == null) {
					configSipProvidersTable = new ConfigSipProvidersTable();
				}
			}
		}
		return configSipProvidersTable;
	}

	/* Add a provider */
	public DBResultModel add(
		String providerUid,
		String name,
		String flags,
		String fromUser,
		String fromDomain,
		String toDomain,
		String codecUid,
		String inboundDelay
	)
	{
		if ( logger.isDebugEnabled() ) {
			logger.debug("ConfigSipProvidersTable add [providerUid=" + providerUid + "][name=" + name + "][flags=" + flags
				+ "][fromUser=" + fromUser + "][fromDomain=" + fromDomain + "][toDomain=" + toDomain
				+ "][codecUid=" + codecUid + "][inboundDelay=" + inboundDelay + "] ");
		}
		// The validated value replaces the argument, so whatever validation returns is what gets
		// stored.
		providerUid = SipProviderValidation.instance().validateProviderUid(providerUid, true, false);
		name = SipProviderValidation.instance().validateName(name);
		// An unknown or missing codec uid stores NULL, as for stations.
		String codecId = ConfigCodecProfilesTable.instance().getCodecId(codecUid);

		// The column order here must match the order of the params array below.
		String query = "INSERT INTO ConfigSipProviders (providerUid, name, flags, fromUser, fromDomain, toDomain, codecId, inboundDelay) VALUES (?,?,?,?,?,?,?,?);";
		Object[] params = new Object[] {
			providerUid,
			name,
			flags,
			fromUser,
			fromDomain,
			toDomain,
			codecId,
			inboundDelay
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/* Update a provider: only non-blank values are set */
	public DBResultModel update(
		String providerUid,
		String name,
		String flags,
		String fromUser,
		String fromDomain,
		String toDomain,
		String codecUid,
		String inboundDelay
	)
	{
		// At most seven SET values plus the WHERE value.
		Object[] params = new Object[8];
		// i is both the number of placeholders added so far and the next free slot in params. For
		// example, with only name and flags given, the query becomes "UPDATE ConfigSipProviders
		// SET name=?,flags=? WHERE providerUid=?" and i ends at 3.
		int i = 0;
		providerUid = SipProviderValidation.instance().validateProviderUid(providerUid, false, true);

		String query = "UPDATE ConfigSipProviders SET ";
		if(name != null && (!name.trim().isEmpty())) {
			name = SipProviderValidation.instance().validateName(name);
			// The comma goes only before the second and later assignments.
			query += (i > 0 ? "," : "") + "name=?";
			params[i] = name;
			i++;
		}
		if(flags != null && (!flags.trim().isEmpty())) {
			query += (i > 0 ? "," : "") + "flags=?";
			params[i] = flags;
			i++;
		}
		if(fromUser != null && (!fromUser.trim().isEmpty())) {
			query += (i > 0 ? "," : "") + "fromUser=?";
			params[i] = fromUser;
			i++;
		}
		if(fromDomain != null && (!fromDomain.trim().isEmpty())) {
			query += (i > 0 ? "," : "") + "fromDomain=?";
			params[i] = fromDomain;
			i++;
		}
		if(toDomain != null && (!toDomain.trim().isEmpty())) {
			query += (i > 0 ? "," : "") + "toDomain=?";
			params[i] = toDomain;
			i++;
		}
		if(codecUid != null && (!codecUid.trim().isEmpty())) {
			query += (i > 0 ? "," : "") + "codecId=?";
			// As in add, the codec uid is turned into the numeric codecId that the column holds.
			params[i] = ConfigCodecProfilesTable.instance().getCodecId(codecUid);
			i++;
		}
		if(inboundDelay != null && (!inboundDelay.trim().isEmpty())) {
			query += (i > 0 ? "," : "") + "inboundDelay=?";
			params[i] = inboundDelay;
			i++;
		}

		query += " WHERE providerUid=?";
		params[i] = providerUid;
		i++;

		// Copies only the filled slots, so the parameter count equals the number of placeholders.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i );
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	/* Delete the provider */
	public DBResultModel delete(
		String providerUid
	)
	{
		String query = "DELETE FROM ConfigSipProviders WHERE providerUid=?";
		Object[] params = new Object[] {
			providerUid
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/* Get the row by providerUid, or null */
	public ConfigSipProviders get(
		String providerUid
	)
	{
		// LIMIT 1 keeps the result to at most one row, even if several rows share the uid.
		String query = "SELECT * FROM ConfigSipProviders WHERE providerUid=? LIMIT 1;";
		Object[] params = new Object[] {
			providerUid
		};
		RowMapper<ConfigSipProviders> rowMapper = new ConfigSipProvidersMysqlRowMapper();
		ConfigSipProviders row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if(row == null) {
			logger.warn("get: No sip provider found in DB for the providerUid:" + providerUid);
		}
		return row;
	}

	/* Get the row by name, or null */
	public ConfigSipProviders getByName(
		String name
	)
	{
		// Unlike get, a missing name returns null without a warning.
		String query = "SELECT * FROM ConfigSipProviders WHERE name=? LIMIT 1;";
		Object[] params = new Object[] {
			name
		};
		RowMapper<ConfigSipProviders> rowMapper = new ConfigSipProvidersMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
}
