/*
 * Turns each result row into a new ConfigFeature by reading columns by name. A failed read is
 * logged rather than thrown, so the caller still receives the row, part-filled.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigFeature table to ConfigFeature objects.
 */
public class ConfigFeatureMysqlRowMapper implements RowMapper<ConfigFeature> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigFeatureMysqlRowMapper.class);

	private ConfigFeature configFeature = null;

	public ConfigFeature mapRow(ResultSet rs, int rowNum) {
		ConfigFeature row = new ConfigFeature();
		try {
			row.setDomainUid(rs.getString("domainUid"));
			row.setFeature(rs.getString("feature"));
			row.setFeatureStatus(rs.getInt("featureStatus"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigFeature [" + e.getMessage() + "] ");
		}
		// Keeps the last mapped row for toString.
		this.configFeature = row;
		return row;
	}

	@Override
	public String toString() {
		if (configFeature == null)
			return "";
		return configFeature.toString();
	}

}
