/*
 * Builds one ConfigNumber per result row by reading each column by name, and keeps the last row it
 * built so toString can show it.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigNumber table to ConfigNumber objects.
 */
public class ConfigNumberMysqlRowMapper implements RowMapper<ConfigNumber> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigNumberMysqlRowMapper.class);

	/** The last mapped row, kept for toString. */
	private ConfigNumber configNumber = null;

	public ConfigNumber mapRow(ResultSet rs, int rowNum) {
		ConfigNumber row = new ConfigNumber();
		try {
			row.setNumberId(rs.getLong("numberId"));
			row.setNumberUid(rs.getString("numberUid"));
			row.setUserId(rs.getLong("userId"));
			row.setNumber(rs.getString("number"));
			row.setIntlCode(rs.getInt("intlCode"));
			row.setCountryCode(rs.getInt("countryCode"));
			row.setAreaCode(rs.getInt("areaCode"));
		} catch (SQLException e) {
			// A failed column read is only logged, so the row is still returned with the columns
			// read so far and the constructor's defaults for the rest.
			logger.error("The database exception reading a row of ConfigNumber [" + e.getMessage() + "] ");
		}
		this.configNumber = row;
		return row;
	}

	@Override
	public String toString() {
		// Before any row is mapped there is nothing to show.
		if(configNumber == null)
			return "";
		return configNumber.toString();
	}

}
