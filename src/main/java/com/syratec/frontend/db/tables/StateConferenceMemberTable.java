package com.syratec.frontend.db.tables;

import com.syratec.frontend.manager.DBMysqlManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the StateConferenceMember table, one row per member of a conference. The rows are written
 * by the media side.
 */
public class StateConferenceMemberTable {

	private static final Logger logger = LoggerFactory.getLogger(StateConferenceMemberTable.class);

	/**
	 * volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile StateConferenceMemberTable dbStateConferenceMemberTable = null;

	private StateConferenceMemberTable() {

	}

	public static StateConferenceMemberTable getInstance() {
		if (dbStateConferenceMemberTable == null) {
			synchronized (StateConferenceMemberTable.class) {
				if (dbStateConferenceMemberTable == null) {
					dbStateConferenceMemberTable = new StateConferenceMemberTable();
				}
			}
		}
		return dbStateConferenceMemberTable;
	}

	/**
	 * The member of the conference whose call id or channel uuid is the given value, or null.
	 * Callers pass a call id first and a channel uuid second.
	 */
	public StateConferenceMember getByCallidAndConfId(String callid, String conferenceUid) {
		String query = "SELECT * FROM StateConferenceMember WHERE conferenceUid=? AND (callId=? OR uuid=?) LIMIT 1;";
		Object[] params = new Object[] { conferenceUid, callid, callid };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();

		StateConferenceMember row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("getByCallidAndConfId: No member found in DB for the callid:" + callid + " conferenceUid:" + conferenceUid);
		}
		return row;
	}

	/**
	 * The channel uuids of the conference's members, or null rather than an empty list when it has
	 * none.
	 */
	public List<String> getAllMemberUuids(String conferenceUid) {
		String query = "SELECT uuid FROM StateConferenceMember WHERE conferenceUid=?;";
		Object[] params = new Object[] { conferenceUid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		List<String> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if (list == null || list.isEmpty()) {
			return null;
		}
		return list;
	}

	/**
	 * The uid of the conference the channel is a member of, or null.
	 */
	public String getConfUidByUuid(String uuid) {
		String query = "SELECT conferenceUid FROM StateConferenceMember WHERE uuid=? LIMIT 1;";
		Object[] params = new Object[] { uuid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
}
