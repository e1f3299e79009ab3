package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Data access for the StateConference table, one row per conference, keyed by conferenceUid.
 * ipv4 and inboundUuid are normally filled in by the media side.
 */
public class StateConferenceTable {

	private static final Logger logger = LoggerFactory.getLogger(StateConferenceTable.class);

	/**
	 * volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile StateConferenceTable dbStateConferenceTable = null;

	private StateConferenceTable() {

	}

	public static StateConferenceTable getInstance() {
		if (dbStateConferenceTable == null) {
			synchronized (StateConferenceTable.class) {
				if (dbStateConferenceTable == null) {
					dbStateConferenceTable = new StateConferenceTable();
				}
			}
		}
		return dbStateConferenceTable;
	}

	/**
	 * Adds a conference of the domain with the given uid, which is resolved to its numeric
	 * domainId. An unknown domain gives an error result and no row. A null or empty ipv4 stores 0.
	 */
	public DBResultModel add(String domainUid, String conferenceUid, String ipv4, String inboundUuid) {

		if (logger.isDebugEnabled()) {
			logger.debug("StateConferenceTable add domainUid:" + domainUid + ", conferenceUid:" + conferenceUid
					+ ", ipv4:" + ipv4 + ", inboundUuid:" + inboundUuid);
		}

		ConfigDomain domain = ConfigDomainTable.instance().get(domainUid);
		if (domain == null) {
			return new DBResultModel(ExceptionManager.NVOIP_DOMAIN_DOES_NOT_EXISTS,
					"The domain [" + domainUid + "] does not exist");
		}

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		String query = "INSERT INTO StateConference (conferenceUid, domainId, ipv4, inboundUuid) VALUES (?,?,?,?);";
		Object[] params = new Object[] { conferenceUid, domain.getDomainId(), ip, inboundUuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public DBResultModel updateRegion(String conferenceUid, String region) {
		String query = "UPDATE StateConference SET region=? WHERE conferenceUid=?";
		Object[] params = new Object[] { region, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public DBResultModel updateVccRecordInfo(String conferenceUid, String recInfo) {
		String query = "UPDATE StateConference SET vccRecordInfo=? WHERE conferenceUid=?";
		Object[] params = new Object[] { recInfo, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public DBResultModel delete(String conferenceUid) {
		String query = "DELETE FROM StateConference WHERE conferenceUid=?";
		Object[] params = new Object[] { conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public StateConference getByConferenceUid(String conferenceUid) {
		String query = "SELECT * FROM StateConference WHERE conferenceUid=?;";
		Object[] params = new Object[] { conferenceUid };
		RowMapper<StateConference> rowMapper = new StateConferenceMysqlRowMapper();

		StateConference row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("getByConferenceUid: No conference found in DB for the conferenceUid:" + conferenceUid);
		}
		return row;
	}
}
