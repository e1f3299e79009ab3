package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigPop table to ConfigPop objects.
 */
public class ConfigPopMysqlRowMapper implements RowMapper<ConfigPop> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigPopMysqlRowMapper.class);

	private ConfigPop configPop = null;

	public ConfigPop mapRow(ResultSet rs, int rowNum) {
		// Columns are read by name. Only columns that ConfigPopTable.getSelectFields lists are read,
		// so the narrowed joined queries map as well as SELECT *.
		ConfigPop row = new ConfigPop();
		try {
			row.setRegion(rs.getString("region"));
			row.setCoreVip(rs.getString("coreVip"));
			row.setFeVip(rs.getString("feVip"));
			row.setOutboundProxy(rs.getString("outboundProxy"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigPop [" + e.getMessage() + "] ");
		}
		// Keeps the last mapped row for toString.
		this.configPop = row;
		return row;
	}

	@Override
	public String toString() {
		if (configPop == null)
			return "";
		return configPop.toString();
	}

}
