package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps the first column of a row to an Integer. SQL NULL reads as 0, and a read error is logged and
 * yields null. The last mapped value is kept for toString, so each query builds its own instance.
 */
public class IntMysqlRowMapper implements RowMapper<Integer> {

	private final static Logger log = LoggerFactory.getLogger(IntMysqlRowMapper.class);
	private Integer value = null;

	@Override
	public Integer mapRow(ResultSet rs, int rowNum) {
		Integer response = null;

		try
		{
			response = rs.getInt(1);
		} catch (SQLException e) {
			log.error("Database exception reading an int", e);
		}
		this.value = response;
		return response;
	}

	@Override
	public String toString() {
		if (value == null)
			return "";
		else
			return value.toString();
	}
}
