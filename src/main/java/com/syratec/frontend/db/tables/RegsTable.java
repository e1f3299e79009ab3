/*
 * Looks up and removes a station's SIP registrations across the tables named like regs_% in the
 * database. Both isRegistered and delete first get those table names from information_schema
 * through getTableNames. They then run one statement per table keyed on the username column, so
 * the table list is read fresh on every call. One lazily created instance is shared through
 * getInstance.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.common.StationRegistrationStatus;
import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Class regsTable                                                                                                           *
 * this class takes care of the regs_ tables in DB 
 */
public class RegsTable {

	private static final Logger logger = LoggerFactory.getLogger(RegsTable.class);
	private static volatile RegsTable dbRegsTable = null;

	/*
	 * getInstance: singleton design pattern for thread safe instantiation of the
	 * Singleton object
	 */
	private RegsTable() {
	}

	/**
	 * Double-checked locking: the volatile field makes the instance built inside the lock visible
	 * to threads that pass the first unlocked null check, so only one RegsTable is created.
	 */
	public static RegsTable getInstance() {
		if (dbRegsTable == null) {
			synchronized (RegsTable.class) {
				if (dbRegsTable == null) {
					dbRegsTable = new RegsTable();
				}
			}
		}
		return dbRegsTable;
	}

	/**
	 * check whether a station is registered by scanning the regs tables in DB
	 * @param stationId
	 * @return FOUND if found; NOT_FOUND if not; REGS_TABLE_NOT_FOUND if there are no regs tables
	 */
	public StationRegistrationStatus isRegistered(String stationId) {
		// getTableNames returns an empty list instead of null when nothing matches, which leads to
		// REGS_TABLE_NOT_FOUND below.
		List<String> regsTableNames = getTableNames();
		if(regsTableNames != null && !regsTableNames.isEmpty()) {
			for(String tableName : regsTableNames) {
				logger.debug("Regis table name = " + tableName);
				// Tables whose name contains attr are skipped. The first remaining table with a
				// matching unexpired row ends the scan with FOUND.
				if(!tableName.contains("attr")) {
				// The current time is converted from the session time zone into US/Pacific before
				// the comparison, so a row counts only while its expires value is later than the
				// Pacific wall-clock time now.
				String query = "SELECT 1 FROM " + tableName + " WHERE username = ? and expires > convert_tz(now(), @@time_zone, 'US/Pacific')";
				Object[] params = {stationId};

				RowMapper<Long> rowMapper = new LongMysqlRowMapper();
				Long contact = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
				logger.debug("Contact from regs table = " + contact);
				if(contact != null) {
					return StationRegistrationStatus.FOUND;
				}
				}
			}
		} else {
			return StationRegistrationStatus.REGS_TABLE_NOT_FOUND;
		}
		logger.warn("Station Registration not found in regs table, returning  NOT_FOUND for " + stationId);
		return StationRegistrationStatus.NOT_FOUND;
	}
	
	private static List<String> getTableNames(){
		String query = "SELECT table_name FROM information_schema.tables where table_name like 'regs_%' ";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		List<String> names = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, true);
		if(names == null || names.isEmpty()) {
			logger.warn("getTableNames: NO REGS_ TABLES FOUND IN DB ");
			names = Collections.emptyList();
		}
		logger.debug("List of Regs table Names = "+ names.toString());
		return names;
	}

	public boolean delete(String stationId) {
		List<String> regsTableNames = getTableNames();
		if(regsTableNames != null && !regsTableNames.isEmpty()) {
			 
			// Turns true if any one table's delete returns error code 0, even when no row matched.
			// Unlike isRegistered, tables containing attr are included.
			boolean result = false;
			for(String tableName : regsTableNames) {
				logger.debug("Regis table name = " + tableName);
				String query = "delete FROM " + tableName + " WHERE username = ?";
				Object[] params = {stationId};
				DBResultModel res = DBMysqlManager.instance().mysqlExecute(query, params);
				if(res.getErrorCode() == 0) {
					logger.info("Deleted station " + stationId + " from table " + tableName);
					result = true;
				} else {
					logger.debug("Unable to delete Station Registration from regs table " + tableName + " for station " + stationId);
				}
			}
			return result;
		}
		return false;
	}

}
