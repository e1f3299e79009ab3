/*
 * Turns each result row of a ConfigUser query into a new ConfigUser, reading columns by name and
 * keeping the last row for toString.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigUser table to ConfigUser objects.
 */
public class ConfigUserMysqlRowMapper implements RowMapper<ConfigUser> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigUserMysqlRowMapper.class);

	/** The last mapped row, kept for toString. */
	private ConfigUser configUser = null;

	public ConfigUser mapRow(ResultSet rs, int rowNum) {
		ConfigUser row = new ConfigUser();
		// On an SQLException the row is still returned, with the columns read before the failure
		// set and the rest left at the constructor's 0 or null.
		try {
			// getLong and getInt give 0 for SQL NULL.
			row.setUserId(rs.getLong("userId"));
			row.setUserUid(rs.getString("userUid"));
			row.setDomainId(rs.getLong("domainId"));
			row.setFirstName(rs.getString("firstName"));
			row.setLastName(rs.getString("lastName"));
			row.setType(rs.getInt("type"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigUser [" + e.getMessage() + "] ");
		}
		this.configUser = row;
		return row;
	}

	@Override
	public String toString() {
		if(configUser == null)
			return "";
		return configUser.toString();
	}

}
