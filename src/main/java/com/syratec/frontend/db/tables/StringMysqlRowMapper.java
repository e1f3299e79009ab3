/*
 * Maps a query row to the text in its first column and keeps the last value mapped, which toString
 * shows, or an empty string when it is null.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StringMysqlRowMapper implements RowMapper<String> {
	
	private final static Logger log = LoggerFactory.getLogger(StringMysqlRowMapper.class);
	private String value = null;
			
	@Override
	public String mapRow(ResultSet rs, int rowNum) {
		String response = null;
		
		try 
		{
			response = rs.getString(1);
		} catch (SQLException e) {
			log.error("Database exception reading a string", e);
		} 
		this.value = response;
		return response;
	}
	
	@Override
	public String toString() {
		if (value == null)
			return "";
		else
			return value;
	}
}
