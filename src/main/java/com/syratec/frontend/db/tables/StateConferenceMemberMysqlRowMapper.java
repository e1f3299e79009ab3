/*
 * Turns each StateConferenceMember result row into a new StateConferenceMember by reading columns
 * by name. A SQLException is logged, not thrown, so the caller still gets a row holding the fields
 * read before the failure and the defaults for the rest.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the StateConferenceMember table to StateConferenceMember objects.
 */
public class StateConferenceMemberMysqlRowMapper implements RowMapper<StateConferenceMember> {

	private static final Logger logger = LoggerFactory.getLogger(StateConferenceMemberMysqlRowMapper.class);

	/** The last mapped row, kept for toString. */
	private StateConferenceMember stateConferenceMember = null;

	public StateConferenceMember mapRow(ResultSet rs, int rowNum) {
		StateConferenceMember row = new StateConferenceMember();
		try {
			row.setConferenceUid(rs.getString("conferenceUid"));
			// getInt gives 0 for SQL NULL, so a member without an id reads as 0.
			row.setId(rs.getInt("id"));
			row.setUuid(rs.getString("uuid"));
			row.setCallId(rs.getString("callId"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of StateConferenceMember [" + e.getMessage() + "] ");
		}
		this.stateConferenceMember = row;
		return row;
	}

	@Override
	public String toString() {
		// Empty until mapRow has run once on this instance.
		if(stateConferenceMember == null)
			return "";
		return stateConferenceMember.toString();
	}

}
