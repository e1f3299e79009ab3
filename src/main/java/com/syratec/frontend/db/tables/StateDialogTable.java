/*
 * Keeps the StateDialog table in MySQL in step with call legs: it inserts a row per dialog,
 * updates its state, bridge, HA, monitor and VCC fields, reads back the newest matching row and
 * counts recent calls. Every method builds one SQL statement with positional parameters and hands
 * it to DBMysqlManager, which runs it and returns either a DBResultModel for writes or mapped rows
 * for reads. Text values from the caller are turned into stored codes on the way in: "confirmed"
 * becomes state 1, "inbound" becomes direction 1, and a dotted IPv4 string becomes a signed int.
 * Lookups take the newest row by rowTime with ORDER BY rowTime DESC LIMIT 1, because several rows
 * can share a uuid or callId.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.Api;
import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.FEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Stateless table gateway; apart from the logger it holds no fields, so one shared instance can
 * serve every caller.
 */
public class StateDialogTable {

	private static final Logger logger = LoggerFactory
			.getLogger(StateDialogTable.class);

	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully built
	 * instance to other threads.
	 */
	private static volatile StateDialogTable dbStateDialogTable = null;

	private StateDialogTable() {

	}

	/**
	 * Lazily creates the single instance. The first null check skips locking once the instance
	 * exists, and the second check inside the lock stops two racing threads from each creating
	 * one.
	 */
	public static StateDialogTable getInstance() {
		if (dbStateDialogTable == null) {
			synchronized (StateDialogTable.class) {
				if (dbStateDialogTable == null) {
					dbStateDialogTable = new StateDialogTable();
				}
			}
		}
		return dbStateDialogTable;
	}

	/**
	 * Inserts a full dialog row. state and direction must be non-null, because contentEquals is
	 * called on both. The contact column receives contact_user, not the contact argument, which is
	 * only logged.
	 */
	public DBResultModel add(String ipv4, String hostname, String call_id,
			String uuid, String sip_to_user, String sip_from_user,
			String contact_user, String state, String direction, String contact, 
			String region, String domain_uid) {

		// Only add normalises the two user numbers through convertPlus; update and addEarly store
		// sip_to_user exactly as given.
		sip_to_user = FEManager.instance().convertPlus(sip_to_user);
		sip_from_user = FEManager.instance().convertPlus(sip_from_user);

		if (logger.isDebugEnabled()) {
			logger.debug("StateDialogTable add ipv4:" + ipv4 + ", hostname:" + hostname +", state:" 
					+ state + ", contact:" + contact+ ", direction:" 
					+ direction + ", call_id:" + call_id + ", uuid:" + uuid 
					+ ", sip_to_user:" + sip_to_user + ", sip_from_user:" 
					+ sip_from_user + ", contact_user:" + contact_user
					+ ", region:" + region + ", domain_uid:" + domain_uid);
		}

		int int_state = 0;
		int int_direction = 0;

		// Any state other than exactly "confirmed" (case-sensitive), such as "early", is stored as
		// 0.
		if (state.contentEquals("confirmed"))
			int_state = 1;

		// Any direction other than exactly "inbound" counts as outbound and is stored as 0.
		if (direction.contentEquals("inbound")) {
			int_direction = 1;
		} else {
			int_direction = 0;
			/*
			 * if the call direction is outbound, the correct sip_to_user is
			 * sip_from_user, and the correct sip_from_user is sip_to_user. Just
			 * swap it!
			 */
			String to_user = sip_to_user;
			sip_to_user = sip_from_user;
			sip_from_user = to_user;
		}
		
		// A null or empty address is stored as 0. A malformed literal makes
		// InetAddresses.forString throw IllegalArgumentException before anything is inserted.
		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// Runs after the outbound swap, so the fallback is the original to-user in both
		// directions. Example: outbound with to=100 and from=200 swaps to sip_to_user=200 and
		// sip_from_user=100, so contact_user becomes 100; inbound with the same input gives
		// contact_user=100 directly.
		if (contact_user == null || contact_user.isEmpty()) {
			if (int_direction == 1) {
				contact_user = sip_to_user;
			} else {
				contact_user = sip_from_user;
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug("StateDialogTable add contact:" + contact);
		}

		// Columns and the params array must stay in the same order, because values are bound by
		// position.
		String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state,"
				+ " direction, sipToUser, contact, region, domainUid)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?);";

		Object[] params = new Object[] { ip, hostname, call_id, uuid,
				int_state, int_direction, sip_to_user, contact_user, region, domain_uid };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Inserts an early dialog row that may lack domain or user ownership. Unlike add, it neither
	 * swaps users by direction nor fills a contact.
	 */
	public DBResultModel addEarly(String ipv4, String hostname, String call_id,
			String uuid, String state, String domain_uid, String user_uid,  String direction, String sip_to_user,
			String region) {

		if (logger.isDebugEnabled()) {
			logger.debug("StateDialogTable addEarly ipv4:" + ipv4 + ", hostname:" + hostname +", state:" 
					+ state + ", call_id:" + call_id + ", uuid:" + uuid
					+ ", region:" + region);
		}

		// Defaults to 1 and drops to 0 for any direction other than exactly "inbound", which gives
		// the same coding as add.
		int int_direction = 1;
		if (!direction.contentEquals("inbound"))
			int_direction = 0;

		int int_state = 0;
		if (state.contentEquals("confirmed"))
			int_state = 1;

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// Picks one of four INSERT forms from whether domain_uid and user_uid are non-empty. A
		// column left out of the statement takes the database default for that column instead of
		// an empty string.
		if (domain_uid != null && !domain_uid.isEmpty()) {
			if (user_uid != null && !user_uid.isEmpty()) {
				String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, domainUid, userUid,"
						+ " direction, sipToUser, region)"
						+ " VALUES (?,?,?,?,?,?,?,?,?,?)";

				Object[] params = new Object[] { ip, hostname, call_id, uuid, int_state, domain_uid, user_uid,
						int_direction, sip_to_user, region };

				return DBMysqlManager.instance().mysqlExecute(query, params);

			} else {
				String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, domainUid,"
						+ " direction, sipToUser, region)" + " VALUES (?,?,?,?,?,?,?,?,?)";

				Object[] params = new Object[] { ip, hostname, call_id, uuid, int_state, domain_uid, int_direction,
						sip_to_user, region };

				return DBMysqlManager.instance().mysqlExecute(query, params);

			}
		} else {
			if (user_uid != null && !user_uid.isEmpty()) {
				String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, userUid,"
						+ " direction, sipToUser, region)" + " VALUES (?,?,?,?,?,?,?,?,?)";

				Object[] params = new Object[] { ip, hostname, call_id, uuid, int_state, user_uid, int_direction,
						sip_to_user, region };

				return DBMysqlManager.instance().mysqlExecute(query, params);

			} else {
				String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state,"
						+ " direction, sipToUser, region)" + " VALUES (?,?,?,?,?,?,?,?)";

				Object[] params = new Object[] { ip, hostname, call_id, uuid, int_state, int_direction, sip_to_user,
						region };

				return DBMysqlManager.instance().mysqlExecute(query, params);
			}
		}

	}

	/**
	 * Rewrites state, direction, sipToUser and contact of the row matching all three of ipv4,
	 * callId and uuid. A null ipv4 becomes 0, so it only matches rows that were stored with 0.
	 */
	public DBResultModel update(String ipv4, String call_id, String uuid,
			String sip_to_user, String sip_from_user, String contact_user,
			String state, String direction, String contact) {

		if (logger.isDebugEnabled()) {
			logger.debug("StateDialogTable update ipv4:" + ipv4 + 
					", state:" 
					+ state + ", contact:" + contact+ ", direction:" 
					+ direction + ", call_id:" + call_id + ", uuid:" + uuid
					+ ", sip_to_user:" + sip_to_user + ", sip_from_user:" 
					+ sip_from_user + ", contact_user:" + contact_user);
		}

		int int_state = 0;
		int int_direction = 0;

		if (state.contentEquals("confirmed"))
			int_state = 1;

		// Starts at inbound (1) so the empty inbound branch below can leave it untouched.
		int_direction = 1;
		if (direction.contentEquals("inbound")) {
		} else {
			int_direction = 0;
			/*
			 * if the call direction is outbound, the correct sip_to_user is
			 * sip_from_user, and the correct sip_from_user is sip_to_user. Just
			 * swap it!
			 */
			String to_user = sip_to_user;
			sip_to_user = sip_from_user;
			sip_from_user = to_user;
		}

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// Same fallback as in add: after the swap, both directions fall back to the original
		// to-user.
		if (contact_user == null || contact_user.isEmpty()) {
			if (int_direction == 1) {
				contact_user = sip_to_user;
			} else {
				contact_user = sip_from_user;
			}
		}

		String query = "UPDATE StateDialog SET state=?, direction=?, sipToUser=?, contact=?"
				+ " WHERE ipv4=? AND callId=? AND uuid=?";

		Object[] params = new Object[] { int_state, int_direction,
				sip_to_user, contact_user, ip, call_id, uuid };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Sets the bridged flag to the caller's value, e.g. 0 or 1, for every row with this uuid.
	 */
	public DBResultModel updateBridged(String uuid, int bridged) {
		String query = "UPDATE StateDialog SET bridged=?"
				+ " WHERE uuid=?";

		Object[] params = new Object[] { bridged, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Chooses columns from which ids are non-empty. Both ids set bridged=1, bridgeUuid and haUuid;
	 * a bridge id alone sets bridged=1 and bridgeUuid; an HA id alone sets only haUuid and leaves
	 * bridged unchanged.
	 */
	public DBResultModel updateBridge(String uuid, String bridge_uuid,
			String ha_uuid) {
		if (bridge_uuid != null && !bridge_uuid.isEmpty()
				&& ha_uuid != null && !ha_uuid.isEmpty()) {

			String query = "UPDATE StateDialog SET bridged=?, bridgeUuid=?,"
					+ " haUuid=? WHERE uuid=?";

			Object[] params = new Object[] { 1, bridge_uuid, ha_uuid, uuid };
			return DBMysqlManager.instance().mysqlExecute(query, params);

		}else if (bridge_uuid != null && !bridge_uuid.isEmpty()) {
			
			String query = "UPDATE StateDialog SET bridged=?, bridgeUuid=? WHERE uuid=?";

			Object[] params = new Object[] { 1, bridge_uuid, uuid };
			return DBMysqlManager.instance().mysqlExecute(query, params);

		}else if (ha_uuid != null && !ha_uuid.isEmpty()) {

			String query = "UPDATE StateDialog SET haUuid=? WHERE uuid=?";

			Object[] params = new Object[] { ha_uuid, uuid };
			return DBMysqlManager.instance().mysqlExecute(query, params);

		}

		// Neither id was given, so no statement runs and callers receive null rather than a
		// DBResultModel.
		return null;
	}

	/**
	 * Clears the bridge link on a single row, the newest one carrying this bridgeUuid, rather than
	 * on every row that references it.
	 */
	public DBResultModel deleteBridgeUuid(String bridgeUuid) {

		// Locate the last StateDialog record in Database
		// with bridgeUuid = bridgeUuid
		String query = "SELECT dialogId FROM StateDialog WHERE bridgeUuid=?"
				+ " order by rowTime DESC LIMIT 1;";
		Object[] params = new Object[] { bridgeUuid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();

		// LongMysqlRowMapper turns the single dialogId column into a Long.
		Long dialogId = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		// If the lookup yields null, SQL's dialogId=NULL comparison matches no row, so nothing is
		// cleared.
		query = "UPDATE StateDialog SET bridgeUuid=NULL, bridged=0"
				+ " WHERE dialogId=?";
		Object[] params1 = new Object[] { dialogId };

		return DBMysqlManager.instance().mysqlExecute(query, params1);

	}

	/**
	 * Mirrors deleteBridgeUuid for the HA link: it finds the newest row whose haUuid equals the
	 * argument and nulls haUuid there, leaving bridge fields alone.
	 */
	public DBResultModel deleteHaUuid(String uuid) {

		// Locate the last StateDialog record in Database
		// with haUuid = uuid
		String query = "SELECT dialogId FROM StateDialog WHERE haUuid=?"
				+ " order by rowTime DESC LIMIT 1;";
		Object[] params = new Object[] { uuid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();

		Long dialogId = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		query = "UPDATE StateDialog SET haUuid=NULL"
				+ " WHERE dialogId=?";
		Object[] params1 = new Object[] { dialogId };

		return DBMysqlManager.instance().mysqlExecute(query, params1);

	}

	/**
	 * Links the dialog to a VCC call id; getRowByVccCallid and getRowByBridgeUuidAndVccCallId
	 * later search on this column.
	 */
	public DBResultModel updateVccCallID(String uuid, String vccCallId) {

		String query = "UPDATE StateDialog SET vccCallId=? WHERE uuid=?";

		Object[] params = new Object[] { vccCallId, uuid };

		return DBMysqlManager.instance().mysqlExecute(query, params);

	}

	public DBResultModel updateVccRecordInfo(String uuid, String recInfo) {

		String query = "UPDATE StateDialog SET vccRecordInfo=? WHERE uuid=?";

		Object[] params = new Object[] { recInfo, uuid };

		return DBMysqlManager.instance().mysqlExecute(query, params);

	}

	/**
	 * Stores a numeric state directly, with no "confirmed" text mapping.
	 */
	public DBResultModel updateCallState(String uuid, int call_state) {
		String query = "UPDATE StateDialog SET state=? WHERE uuid=?";
		Object[] params = new Object[] { call_state, uuid };

		DBResultModel response = DBMysqlManager.instance().mysqlExecute(query, params);
		// Only a nonzero error code triggers the retry. It binds the same two values and treats
		// the argument as a callId. A statement that succeeds but matches no rows does not fall
		// back.
		if (response.getErrorCode() != 0) {
			query = "UPDATE StateDialog SET state=? WHERE callId=?";
			response = DBMysqlManager.instance().mysqlExecute(query, params);
		}

		return response;
	}

	/**
	 * Links two legs to each other: the first statement gives the uuid row bridgeUuid, and the
	 * second, with the values swapped, gives the bridgeUuid row the uuid as its partner. Both end
	 * with bridged=1.
	 */
	public DBResultModel updateBridgeUuid(String uuid, String bridgeUuid) {

		String query = "UPDATE StateDialog SET bridgeUuid=?, bridged=1"
				+ " WHERE uuid=?";

		Object[] params = new Object[] { bridgeUuid, uuid };
		// This result is discarded; only the second statement's result is returned.
		DBMysqlManager.instance().mysqlExecute(query, params);

		query = "UPDATE StateDialog SET bridgeUuid=?, bridged=1"
				+ " WHERE uuid=?";

		Object[] params1 = new Object[] { uuid, bridgeUuid };
		return DBMysqlManager.instance().mysqlExecute(query, params1);

	}

	public DBResultModel updateBridged(String uuid) {

		String query = "UPDATE StateDialog SET bridged=1 WHERE uuid=?";

		Object[] params = new Object[] { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);

	}

	/**
	 * Same fallback pattern as updateCallState: a failed update by uuid is retried with the value
	 * matched against callId.
	 */
	public DBResultModel updateHaUuid(String uuid, String haUuid) {

		String query = "UPDATE StateDialog SET haUuid=? WHERE uuid=?";

		Object[] params = new Object[] { haUuid, uuid };
		DBResultModel response = DBMysqlManager.instance().mysqlExecute(query, params);
		if (response.getErrorCode() != 0) {
			query = "UPDATE StateDialog SET haUuid=? WHERE callId=?";
			response = DBMysqlManager.instance().mysqlExecute(query, params);
		}

		return response;

	}

	/**
	 * Removes every row with this uuid, not only the newest one.
	 */
	public DBResultModel delete(String uuid) {

		String query = "DELETE FROM StateDialog WHERE uuid=?";

		Object[] params = new Object[] { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Returns the newest row for the uuid, or null with a warning when none exists.
	 */
	public StateDialog get(String uuid) {
		String query = "SELECT * FROM StateDialog WHERE uuid=?" 
		+ " order by rowTime DESC LIMIT 1;";

		Object[] params = new Object[] { uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the uuid:" + uuid);
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getContact from DB [" + row.getContact() + "] ");
		}

		return row;
	}

	/**
	 * Binds the same value three times, so it matches a row whose uuid, callId or haUuid equals
	 * it; the newest such row wins.
	 */
	public StateDialog getConfMem(String uuid) {
		String query = "SELECT * FROM StateDialog WHERE uuid=? OR callId = ?"
		        + " or haUuid = ?"
				+ " order by rowTime DESC LIMIT 1;";
		Object[] params = new Object[] { uuid, uuid, uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the uuid:" + uuid);
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getContact from DB [" + row.getContact() + "] ");
		}

		return row;
	}

	/**
	 * Looks up by SIP call id with no filter on contact, unlike getRowByCallid.
	 */
	public StateDialog getByCallId(String callid){
		String query = "SELECT * FROM StateDialog WHERE callId=?"
				+ " order by rowTime DESC LIMIT 1;";

		Object[] params = new Object[] { callid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the callid:" + callid);
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getContact from DB [" + row.getContact() + "] ");
		}

		return row;
	}

	/**
	 * Orders by dialogId instead of rowTime, so the most recently inserted row supplies the
	 * callId. No row found is logged but not treated as an error.
	 */
	public String getCallIdByUuid(String uuid) {
		String query = "SELECT callId FROM StateDialog WHERE uuid=? ORDER BY dialogId DESC LIMIT 1;";

		Object[] params = new Object[] { uuid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		String callId = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (logger.isDebugEnabled()) {
			logger.debug("getDomainName from DB [" + callId + "] ");
		}

		return callId;
	}

	/**
	 * Skips rows whose contact is 'mod_sofia'. The separate IS NULL test is needed because !=
	 * against NULL is never true in SQL, so rows without a contact would otherwise drop out.
	 */
	public StateDialog getRowByCallid(String callid) {
		// The call id is placed into the SQL text after FEManager.escape, so no parameters are
		// bound, which is why params is null.
		String query = "SELECT * FROM StateDialog WHERE"
				+ " (contact IS NULL OR contact != 'mod_sofia')"
				+ " AND callId='"+FEManager.instance().escape(callid)+"'"
				+ " order by rowTime DESC LIMIT 1;";

		Object[] params = null;
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the call id [" + callid + "] ");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getContact from DB [" + row.getContact() + "] ");
		}

		return row;
	}

	/**
	 * Same contact filter as getRowByCallid, with the uuid bound as a parameter.
	 */
	public StateDialog getRowByUuid(String uuid) {
		String query = "SELECT * FROM StateDialog WHERE"
				+ " (contact IS NULL OR contact != 'mod_sofia')"
				+ " AND uuid=? order by rowTime DESC LIMIT 1;";

		Object[] params = new Object[] { uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the uuid [" +uuid+ "] ");
			return null;
		}

		return row;
	}

	/**
	 * Prefers a row matching both vccCallId and bridgeUuid, then falls back to the newest row for
	 * vccCallId alone. When uuid is null or empty, only the vccCallId lookup runs.
	 */
	public StateDialog getRowByBridgeUuidAndVccCallId(String uuid, String vccCallId){
		
		/*
		 * Without a bridge uuid, match on vccCallId alone
		 */
		if (uuid == null || uuid.isEmpty()) {
			String query = "SELECT * FROM StateDialog WHERE "
					+ "vccCallId=? order by rowTime DESC LIMIT 1;";
			
			Object[] params = new Object[] { vccCallId };
			RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
			
			StateDialog row = DBMysqlManager.instance()
					.mysqlExecSelectOneRow(query, params, rowMapper);

			if (row == null) {
				logger.warn("getRowByBridgeUuidAndVccCallId: No dialog found in DB for the bridgeuuid  ["
						+ uuid + "] and vccCallId [" + vccCallId + "]");
				return null;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("getRowByBridgeUuidAndVccCallId from DB [" + row.getUuid() + "] ");
			}

			return row;
		
		}
		
		
		String query = "SELECT * FROM StateDialog WHERE "
				+ "vccCallId=?"
				+ " AND bridgeUuid=?"
				+ " order by rowTime DESC LIMIT 1;";
		
		Object[] params = new Object[] { vccCallId, uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		
		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		// Logs the miss but keeps going; the warning appears even when the vccCallId-only retry
		// below then succeeds.
		if (row == null) {
			logger.warn("getRowByBridgeUuidAndVccCallId: No dialog found in DB for the bridgeuuid  ["
					+ uuid + "] and vccCallId [" + vccCallId + "]");
		} else {
			return row;
		}
		
		query = "SELECT * FROM StateDialog WHERE "
				+ "vccCallId=? order by rowTime DESC LIMIT 1;";
		
		params = new Object[] { vccCallId };
		rowMapper = new StateDialogMysqlRowMapper();
		
		row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("getRowByBridgeUuidAndVccCallId: No dialog found in DB for the bridgeuuid  ["
					+ uuid + "] and vccCallId [" + vccCallId + "]");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getRowByBridgeUuidAndVccCallId from DB [" + row.getUuid() + "] ");
		}

		return row;
	}

	/**
	 * Like getRowByCallid, inlines the escaped id into the SQL text and binds no parameters; there
	 * is no contact filter here.
	 */
	public StateDialog getRowByVccCallid(String callid) {
		String query = "SELECT * FROM StateDialog WHERE"
				+ " vccCallId='" + FEManager.instance().escape(callid) + "'" 
				+ " order by rowTime DESC LIMIT 1;";

		Object[] params = null;
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the vccCall id [" + callid + "] ");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getContact from DB [" + row.getContact() + "] ");
		}

		return row;
	}

	/**
	 * Lists state-0 (not yet confirmed) dialogs for the domain whose vccUrl matches the pattern.
	 * vccUrl goes to LIKE, so % and _ in it act as wildcards. The scalar subquery must yield at
	 * most one domainUid, because MySQL rejects "=" with a multi-row subquery.
	 */
	public List<StateDialog> getUnansweredDialogs(String vccUrl) {
		if (logger.isDebugEnabled()) {
			logger.debug("getUnansweredDialogs vccContact:"+vccUrl);
		}

		String query = "SELECT * FROM StateDialog WHERE state=0 and domainUid=(SELECT domainUid FROM "
				+ "ConfigDomain WHERE vccUrl LIKE ?);";
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		Object[] params = new Object[] { vccUrl };

		return DBMysqlManager.instance()
				.mysqlExecSelectMultiRows(query, params, rowMapper, true);
	}

	/**
	 * Finds the newest dialog whose haUuid equals the argument, or returns null with a warning.
	 */
	public StateDialog getByHaUuid(String uuid){
		String query = "SELECT * FROM StateDialog WHERE haUuid=?" 
		+ " order by rowTime DESC LIMIT 1;";
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		Object[] params = new Object[] { uuid };
		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);
		
		if (row == null) {
			logger.warn("get: No dialog found in DB for the haUuid [" + uuid + "] ");
			return null;
		}

		return row;
	}

	/**
	 * Converts ipv4 exactly as add does so the int matches the stored value; a null or empty
	 * address looks for rows stored with 0.
	 */
	public StateDialog getRowByCallidAndIpv4(String callid, String ipv4) {

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		String query = "SELECT * FROM StateDialog WHERE"
				+ " (contact IS NULL OR contact != 'mod_sofia')"
				+ " AND callId=? and ipv4=?"
				+ " order by rowTime DESC LIMIT 1;";

		Object[] params = new Object[] { callid,
				ip };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the call id [" + callid
					+ "] ");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getContact from DB:" + row.getContact());
		}

		return row;
	}

	/**
	 * Resolves the station to the user the dialog stores: the station's number when type equals
	 * Api.PSTN_VAL, otherwise its username. Matching on sipToUser then finds the station's newest
	 * non-'mod_sofia' dialog.
	 */
	public StateDialog getRowByStationId(String stationId,int type) {
		String query = null;
		if(type == Api.PSTN_VAL) {
		    query = "SELECT * FROM StateDialog WHERE"
		        + " (contact IS NULL OR contact != 'mod_sofia')"
		        + " AND sipToUser = (SELECT number FROM ConfigStation WHERE stationUid=?)"
		        + " order by rowTime DESC LIMIT 1";
		} else {
		    query = "SELECT * FROM StateDialog WHERE"
                + " (contact IS NULL OR contact != 'mod_sofia')"
                + " AND sipToUser = (SELECT username FROM ConfigStation WHERE stationUid=?)"
                + " order by rowTime DESC LIMIT 1";
		}

		Object[] params = new Object[] {stationId };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
			.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
            logger.warn("get: No dialog found in DB for the station id [" + stationId
                + "] ");
            return null;
        }

		return row;
	}

	/**
	 * Returns the newest non-'mod_sofia' dialog whose sipToUser equals the argument, or null.
	 */
	public StateDialog getRowBySipToUser(String toUser) {
		String query = "SELECT * FROM StateDialog WHERE"
				+ " (contact IS NULL OR contact != 'mod_sofia')"
				+ " AND sipToUser = ?"
				+ " order by rowTime DESC LIMIT 1";
		Object[] params = new Object[] { toUser };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);

		if (row == null) {
			logger.warn("get: No dialog found in DB for the sipToUser ["
					+ toUser + "] ");
			return null;
		}

		return row;
	}

	/**
	 * Counts today's non-'mod_sofia' dialogs for one address. The hour test keeps rows whose hour
	 * is above the current hour minus 8. At 10:xx it keeps hours 3 to 23 of today; at 05:xx the
	 * bound is -3, so all of today counts. Rows from before midnight never count, because DATE
	 * must equal CURDATE().
	 */
	public int getNumOfCalls(String ipv4) {
		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		String query = "SELECT COUNT(*) FROM StateDialog WHERE ipv4=? AND "
				+ "(contact != 'mod_sofia' OR contact IS NULL) AND "
				+ "DATE(`rowTime`) = CURDATE() AND "
				+ "HOUR(`rowTime`) > HOUR (CURTIME()) - 8";
		Object[] params = new Object[] { ip };

		// IntMysqlRowMapper reads the single COUNT(*) column, which the return statement unboxes
		// to int.
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(
				query, params, rowMapper);
	}

	/**
	 * Counts outbound (direction 0) dialogs whose sipToUser is a station username, using the same
	 * today and eight-hour window as getNumOfCalls.
	 */
	public int getNumOfSoftphoneAgents(String ipv4) {
		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		String	query = "SELECT COUNT(*) FROM StateDialog d " +
		        "JOIN ConfigStation s on s.username =  d.sipToUser " +
		        "WHERE d.ipv4= ? AND d.direction=0 AND " +
		        "(d.contact != 'mod_sofia' OR d.contact IS NULL) AND " +
		        "DATE(d.rowTime) = CURDATE() AND " +
		        "HOUR(d.rowTime) > HOUR (CURTIME()) - 8";


		Object[] params = new Object[] {ip};
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Same as getNumOfSoftphoneAgents, but joins on the station number, so it counts PSTN
	 * stations.
	 */
	public int getNumOfPstnAgents(String ipv4) {
		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		String	query = "SELECT COUNT(*) FROM StateDialog d " +
		        "JOIN ConfigStation s on s.number =  d.sipToUser " +
		        "WHERE d.ipv4= ? AND d.direction=0 AND " +
		        "(d.contact != 'mod_sofia' OR d.contact IS NULL) AND " +
		        "DATE(d.rowTime) = CURDATE() AND " +
		        "HOUR(d.rowTime) > HOUR (CURTIME()) - 8 ;";

		Object[] params = new Object[] {ip};
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * The argument is bound to the hostname column, not to ipv4; the window and contact filter
	 * match getNumOfCalls.
	 */
	public int getNumOfCallsByHostname(String ipv4) {

		String query = "SELECT COUNT(*) FROM StateDialog WHERE hostname=? AND "
				+ "(contact != 'mod_sofia' OR contact IS NULL) AND "
				+ "DATE(`rowTime`) = CURDATE() AND "
				+ "HOUR(`rowTime`) > HOUR (CURTIME()) - 8";
		Object[] params = new Object[] { ipv4 };

		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(
				query, params, rowMapper);
	}

	/**
	 * Hostname form of getNumOfSoftphoneAgents: it joins on station username and counts outbound
	 * rows only.
	 */
	public int getNumOfSoftphoneAgentsByHostname(String ipv4) {

		String query = "SELECT COUNT(*) FROM StateDialog d " +
		        "JOIN ConfigStation s on s.username =  d.sipToUser " +
		        "WHERE d.hostname= ? AND d.direction=0 AND " +
		        "(d.contact != 'mod_sofia' OR d.contact IS NULL) AND " +
		        "DATE(d.rowTime) = CURDATE() AND " +
		        "HOUR(d.rowTime) > HOUR (CURTIME()) - 8 ;";
		
		Object[] params = new Object[] { ipv4 };

		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(
				query, params, rowMapper);
	}

	/**
	 * Hostname form of getNumOfPstnAgents: it joins on station number and counts outbound rows
	 * only.
	 */
	public int getNumOfPstnAgentsByHostname(String ipv4) {
		String query = "SELECT COUNT(*) FROM StateDialog d " +
		        "JOIN ConfigStation s on s.number =  d.sipToUser " +
		        "WHERE d.hostname=? AND d.direction=0 AND " +
		        "(d.contact != 'mod_sofia' OR d.contact IS NULL) AND " +
		        "DATE(d.rowTime) = CURDATE() AND " +
		        "HOUR(d.rowTime) > HOUR (CURTIME()) - 8 ;";

		Object[] params = new Object[] { ipv4 };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(
				query, params, rowMapper);
	}

	/**
	 * Unbridges both legs in one statement, clearing bridgeUuid and bridged on the row for either
	 * uuid.
	 */
	public DBResultModel deleteBridgeUuidOfBothLegs(String uuid, String bridgeUuid) {

		String query = "UPDATE StateDialog SET bridgeUuid=NULL, bridged=0"
				+ " WHERE uuid=? OR uuid=?";
		Object[] params = new Object[] { uuid, bridgeUuid };

		return DBMysqlManager.instance().mysqlExecute(query, params);

	}

	
	public DBResultModel updateMonitorUuid(String uuid, String monitorUuid) {

	    String query = null;
	    
	    // A null monitorUuid writes SQL NULL; an empty string is stored as it is, not as NULL.
	    if(monitorUuid != null)
	    {
	        query = "UPDATE StateDialog SET monitorUuid=? WHERE uuid=?";
	        Object[] params = new Object[] { monitorUuid, uuid };
	        return DBMysqlManager.instance().mysqlExecute(query, params);
	        
	    } else {
	        
	        query = "UPDATE StateDialog SET monitorUuid=NULL WHERE uuid=?";
	        Object[] params = new Object[] { uuid };
	        return DBMysqlManager.instance().mysqlExecute(query, params);
	    }
	}
	
/**
 * Stores the mode as given; deleteMonitorUuid resets it to 0.
 */
public DBResultModel updateMonitorMode(String uuid, int mode) {
        
        String query = "UPDATE StateDialog SET monitorMode=? WHERE uuid=?";
        Object[] params = new Object[] { mode, uuid };
        return DBMysqlManager.instance().mysqlExecute(query, params);                
    }
	
	
	/**
	 * Matches on the monitorUuid column, not uuid, so it clears the monitor from whichever dialogs
	 * point to this monitoring leg, and resets monitorMode to 0 with it.
	 */
	public DBResultModel deleteMonitorUuid(String uuid) {
	       String query = "UPDATE StateDialog SET monitorUuid=NULL, monitorMode=0 WHERE monitorUuid=?"; 
	        Object[] params = new Object[] { uuid };
	        return DBMysqlManager.instance().mysqlExecute(query, params);
	}	
	
}
