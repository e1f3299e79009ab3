package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigStation table to ConfigStation objects.
 */
public class ConfigStationMysqlRowMapper implements RowMapper<ConfigStation> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigStationMysqlRowMapper.class);

	private ConfigStation configStation = null;

	public ConfigStation mapRow(ResultSet rs, int rowNum) {
		// getLong gives 0 for SQL NULL, so a station without username or codecId reads them as 0.
		ConfigStation row = new ConfigStation();
		try {
			row.setStationId(rs.getLong("stationId"));
			row.setStationUid(rs.getString("stationUid"));
			row.setDomainId(rs.getLong("domainId"));
			row.setSipUsername(rs.getLong("username"));
			row.setType(rs.getInt("type"));
			row.setUri(rs.getString("uri"));
			row.setNumber(rs.getString("number"));
			row.setCodecId(rs.getLong("codecId"));
			row.setPrimaryRegion(rs.getString("primaryRegion"));
			row.setBackupRegion(rs.getString("backupRegion"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigStation [" + e.getMessage() + "] ");
		}
		// Keeps the last mapped row for toString.
		this.configStation = row;
		return row;
	}

	@Override
	public String toString() {
		if (configStation == null)
			return "";
		return configStation.toString();
	}

}
