/*
 * Turns one JDBC row into a ConfigCodecProfiles by reading six columns by name, and keeps the last
 * object it built so toString can print it.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the ConfigCodecProfiles table to ConfigCodecProfiles objects.
 * The Class ConfigCodecProfilesMysqlRowMapper.
 */
public class ConfigCodecProfilesMysqlRowMapper  implements RowMapper<ConfigCodecProfiles >{

	/** The Constant log. */
	private static final Logger log = LoggerFactory.getLogger(ConfigCodecProfilesMysqlRowMapper.class);
	
	/** The config codec profiles. */
	private ConfigCodecProfiles configCodecProfiles = null;
	
	/* (non-Javadoc)
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	public ConfigCodecProfiles  mapRow(ResultSet rs, int rowNum) {
		ConfigCodecProfiles row = new ConfigCodecProfiles ();
		try {
			row.setCodecId(rs.getLong("codecId"));
			row.setCodecUid(rs.getString("codecUid"));
			row.setFlag(rs.getInt("flag"));
			row.setCodecs(rs.getString("codecs"));
			row.setPtime(rs.getInt("ptime"));
			row.setPtype(rs.getInt("ptype"));
		} catch (SQLException e) {
			// Errors are logged, not thrown, and the row is still returned: columns read before
			// the failure are set, and the rest keep the constructor defaults of 0 or null.
			log.error("Database exception reading a row of ConfigCodecProfiles:" + e.getMessage());
		}
		// Overwritten on each call, so toString reflects only the latest row.
		this.configCodecProfiles = row;
		return row;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Empty before mapRow has run.
		if(configCodecProfiles == null)
			return "";
		return configCodecProfiles.toString();
	}

}
