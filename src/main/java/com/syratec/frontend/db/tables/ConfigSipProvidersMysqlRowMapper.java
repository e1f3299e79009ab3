/*
 * Builds one ConfigSipProviders per result row by reading all nine columns by name. An
 * SQLException stops the remaining reads and is logged, and the part-filled row is still returned
 * and remembered.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigSipProviders table to ConfigSipProviders objects. NULL numbers read as 0.
 */
public class ConfigSipProvidersMysqlRowMapper implements RowMapper<ConfigSipProviders> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigSipProvidersMysqlRowMapper.class);

	/** The last mapped row, kept for toString. */
	private ConfigSipProviders configSipProviders = null;

	public ConfigSipProviders mapRow(ResultSet rs, int rowNum) {
		ConfigSipProviders row = new ConfigSipProviders();
		try {
			row.setProviderId(rs.getLong("providerId"));
			row.setProviderUid(rs.getString("providerUid"));
			row.setName(rs.getString("name"));
			row.setFlags(rs.getString("flags"));
			row.setFromUser(rs.getString("fromUser"));
			row.setFromDomain(rs.getString("fromDomain"));
			row.setToDomain(rs.getString("toDomain"));
			row.setCodecId(rs.getLong("codecId"));
			// Read last, so an error on any earlier column leaves it at 0.
			row.setInboundDelay(rs.getLong("inboundDelay"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigSipProviders [" + e.getMessage() + "] ");
		}
		this.configSipProviders = row;
		return row;
	}

	@Override
	public String toString() {
		// Empty before the first row. Afterwards it shows the last mapped row, so after a two-row
		// query it shows the second row.
		if(configSipProviders == null)
			return "";
		return configSipProviders.toString();
	}

}
