package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.validation.SipProviderErrorCodesValidation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigSipProviderErrorCodesTable. Each SIP code has one result string, the VCC code it
 * maps to. The provider is given by its uid and stored as the numeric providerId.
 */
public class ConfigSipProviderErrorCodesTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigSipProviderErrorCodesTable.class);

	/**
	 * volatile stops another thread from seeing the reference before the constructor has finished
	 * in the double-checked instance().
	 */
	private static volatile ConfigSipProviderErrorCodesTable configSipProviderErrorCodesTable = null;

	private ConfigSipProviderErrorCodesTable() {}

	public static ConfigSipProviderErrorCodesTable instance() {
		if (configSipProviderErrorCodesTable == null) {
			synchronized(ConfigSipProviderErrorCodesTable.class) {
				if (configSipProviderErrorCodesTable == null) {
					configSipProviderErrorCodesTable = new ConfigSipProviderErrorCodesTable();
				}
			}
		}
		return configSipProviderErrorCodesTable;
	}

	/* Add the result string of a SIP code; the provider must exist */
	public DBResultModel add(
		String sipCode,
		String resultString,
		String providerUid
	)
	{
		providerUid = SipProviderErrorCodesValidation.instance().validateProviderUid(providerUid, false, true);
		ConfigSipProviders provider = ConfigSipProvidersTable.instance().get(providerUid);

		String query = "INSERT INTO ConfigSipProviderErrorCodes (sipCode, resultString, providerId) VALUES (?,?,?);";
		Object[] params = new Object[] {
			sipCode,
			resultString,
			provider.getProviderId()
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/* Update the result string and provider of a SIP code; the provider must exist */
	public DBResultModel update(
		String sipCode,
		String resultString,
		String providerUid
	)
	{
		providerUid = SipProviderErrorCodesValidation.instance().validateProviderUid(providerUid, false, true);
		ConfigSipProviders provider = ConfigSipProvidersTable.instance().get(providerUid);

		String query = "UPDATE ConfigSipProviderErrorCodes SET resultString=?, providerId=? WHERE sipCode=?";
		Object[] params = new Object[] {
			resultString,
			provider.getProviderId(),
			sipCode
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/* Delete a SIP code */
	public DBResultModel delete(
		String sipCode
	)
	{
		String query = "DELETE FROM ConfigSipProviderErrorCodes WHERE sipCode=?";
		Object[] params = new Object[] {
			sipCode
		};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * The SIP code's row with the names the API uses (sipCode, resultString and the provider's uid
	 * as providerId), or null when there is none.
	 */
	public Map<String, Object> get(
		String sipCode
	)
	{
		String query = "SELECT e.sipCode, e.resultString, p.providerUid AS providerId FROM ConfigSipProviderErrorCodes e "
				+ "LEFT JOIN ConfigSipProviders p ON p.providerId = e.providerId WHERE e.sipCode=?;";
		Object[] params = new Object[] {
			sipCode
		};
		return DBMysqlManager.instance().mysqlExecSelectMap(query, params);
	}

	/**
	 * The result string of a SIP code, or null for an unknown code.
	 */
	public String getResultString(
		int sipCode
	)
	{
		String query = "SELECT resultString FROM ConfigSipProviderErrorCodes WHERE sipCode=?;";
		Object[] params = new Object[] {
			sipCode
		};
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String resultString = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if ( logger.isDebugEnabled() ) logger.debug("getResultString from DB [" + resultString + "] ");
		return resultString;
	}
}
