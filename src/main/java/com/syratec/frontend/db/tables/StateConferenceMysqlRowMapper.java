package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the StateConference table to StateConference objects. A NULL ipv4 reads as 0, which
 * StateConference treats as not known.
 */
public class StateConferenceMysqlRowMapper implements RowMapper<StateConference> {

	private static final Logger logger = LoggerFactory.getLogger(StateConferenceMysqlRowMapper.class);

	/** The last mapped row, kept for toString. */
	private StateConference stateConference = null;

	public StateConference mapRow(ResultSet rs, int rowNum) {
		StateConference row = new StateConference();
		try {
			row.setConferenceId(rs.getLong("conferenceId"));
			row.setConferenceUid(rs.getString("conferenceUid"));
			row.setDomainId(rs.getLong("domainId"));
			row.setIpv4(rs.getInt("ipv4"));
			row.setInboundUuid(rs.getString("inboundUuid"));
			row.setRegion(rs.getString("region"));
			row.setEventId(rs.getString("eventId"));
			row.setVccRecordInfo(rs.getString("vccRecordInfo"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of StateConference [" + e.getMessage() + "] ");
		}
		this.stateConference = row;
		return row;
	}

	@Override
	public String toString() {
		if(stateConference == null)
			return "";
		return stateConference.toString();
	}

}
