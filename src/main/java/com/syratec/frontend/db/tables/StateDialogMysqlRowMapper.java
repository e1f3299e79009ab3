/*
 * Turns one StateDialog result-set row into a StateDialog for Spring JDBC queries by reading each
 * column by its label. It also remembers the last row it built so that toString can print it, and
 * that field is shared by every row this mapper instance maps.
 */
package com.syratec.frontend.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps rows of the StateDialog table to StateDialog objects. ipv4 and contactHost are read as the
 * packed ints they are stored as.
 */
public class StateDialogMysqlRowMapper implements RowMapper<StateDialog> {

	private static final Logger logger = LoggerFactory.getLogger(StateDialogMysqlRowMapper.class);

	private StateDialog stateDialog = null;

	/**
	 * Columns are read by label, so a renamed table column must be renamed here too. Under JDBC
	 * getInt and getLong, a NULL numeric column such as providerId, state or contactHost reads as
	 * 0.
	 */
	public StateDialog mapRow(ResultSet rs, int rowNum) {
		StateDialog row = new StateDialog();
		try {
			row.setStationId(rs.getLong("stationId"));
			row.setIpv4(rs.getInt("ipv4"));
			row.setHostname(rs.getString("hostname"));
			row.setCallId(rs.getString("callId"));
			row.setVccCallId(rs.getString("vccCallId"));
			row.setUuid(rs.getString("uuid"));
			row.setBridgeUuid(rs.getString("bridgeUuid"));
			row.setHaUuid(rs.getString("haUuid"));
			row.setSipToUser(rs.getString("sipToUser"));
			row.setToTag(rs.getString("toTag"));
			row.setFromTag(rs.getString("fromTag"));
			row.setProviderId(rs.getLong("providerId"));
			row.setState(rs.getInt("state"));
			row.setDirection(rs.getInt("direction"));
			row.setContact(rs.getString("contact"));
			row.setContactHost(rs.getInt("contactHost"));
			row.setBridged(rs.getInt("bridged"));
			row.setVccRecordInfo(rs.getString("vccRecordInfo"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setUserUid(rs.getString("userUid"));
			row.setEventId(rs.getString("eventId"));
			row.setMonitorUuid(rs.getString("monitorUuid"));
			row.setMonitorMode(rs.getInt("monitorMode"));
			row.setRegion(rs.getString("region"));
		} catch (SQLException e) {
			// On a SQLException, the fields set before the failing column keep their values and
			// the rest keep StateDialog's defaults. The error is logged and the partly filled row
			// is still returned.
			logger.error("The database exception reading a row of StateDialog [" + e.getMessage() + "] ");
		}
		// Keeps the last mapped row for toString.
		this.stateDialog = row;
		return row;
	}

	@Override
	public String toString() {
		// Empty until mapRow has run at least once.
		if (stateDialog == null)
			return "";
		return stateDialog.toString();
	}

}
