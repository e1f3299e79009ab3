/*
 * Turns one JDBC row into a ConfigDomain by reading nine columns by name, and keeps the latest
 * object so toString can print it.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigDomainMysqlRowMapper.
 */
public class ConfigDomainMysqlRowMapper  implements RowMapper<ConfigDomain >{

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(ConfigDomainMysqlRowMapper.class);
	
	/** The config domain. */
	private ConfigDomain configDomain = null;
	
	/* (non-Javadoc)
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	public ConfigDomain  mapRow(ResultSet rs, int rowNum) {
		ConfigDomain row = new ConfigDomain ();
		try {
			row.setDomainId(rs.getLong("domainId"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setFarmId(rs.getLong("farmId"));
			row.setName(rs.getString("name"));
			row.setVccUrl(rs.getString("vccUrl"));
			row.setStatus(rs.getInt("status"));
			row.setLanguage(rs.getInt("language"));
			row.setTimeZone(rs.getString("timeZone"));
			row.setType(rs.getInt("type"));
		} catch (SQLException e) {
			// The exception is logged, not rethrown: the returned row has the columns read before
			// the failure, and the rest are left unset by this method.
			logger.error("The database exception reading a row of ConfigDomain [" + e.getMessage() + "] ");
		}
		// Replaced on every call, so only the most recent row is remembered.
		this.configDomain = row;
		return row;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns an empty string until a row has been mapped.
		if(configDomain == null)
			return "";
		return configDomain.toString();
	}

}
