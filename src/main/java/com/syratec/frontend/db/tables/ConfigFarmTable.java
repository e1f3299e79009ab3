package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.validation.FarmValidation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * The Class ConfigFarmTable. A farm row holds the farm's own region and addresses; the farm's
 * other regions are its ConfigPop rows.
 */
public class ConfigFarmTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigFarmTable.class);
	private static final ExceptionManager exception = ExceptionManager.instance();

	/**
	 * volatile stops another thread from seeing the reference before the constructor has finished
	 * in the double-checked instance().
	 */
	private static volatile ConfigFarmTable configFarmTable = null;

	/**
	 * Maps a ConfigFarm row by column name. The constructor takes dataCenter before
	 * stationRegistrar.
	 */
	private static final RowMapper<ConfigFarm> rowMapper = new RowMapper<ConfigFarm>() {
		@Override
		public ConfigFarm mapRow(ResultSet rs, int rowNum) throws SQLException {
			return new ConfigFarm(rs.getLong("farmId"), rs.getString("farmUid"), rs.getString("region"),
					rs.getString("coreVip"), rs.getString("beVip"), rs.getString("feVip"),
					rs.getString("outboundProxy"), rs.getInt("dataCenter"), rs.getString("stationRegistrar"));
		}
	};

	private ConfigFarmTable() {}

	public static ConfigFarmTable instance() {
		if (configFarmTable == null) {
			synchronized(ConfigFarmTable.class) {
				if (configFarmTable == null) {
					configFarmTable = new ConfigFarmTable();
				}
			}
		}
		return configFarmTable;
	}

	/**
	 * Adds a farm. The uid must not exist yet; every other value passes through FarmValidation,
	 * and whatever it returns is stored.
	 */
	public DBResultModel add(String farmUid, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, String stationRegistrar) {
		farmUid = FarmValidation.instance().validateFarmUid(farmUid, true, false);
		region = FarmValidation.instance().validateRegion(region);
		coreVip = FarmValidation.instance().validateCoreVip(coreVip);
		beVip = FarmValidation.instance().validateBeVip(beVip);
		feVip = FarmValidation.instance().validateFeVip(feVip);
		outboundProxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
		stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);

		String query = "INSERT INTO ConfigFarm (farmUid, region, coreVip, beVip, feVip, outboundProxy, stationRegistrar) VALUES (?, ?, ?, ?, ?, ?, ?);";
		Object[] params = { farmUid, region, coreVip, beVip, feVip, outboundProxy, stationRegistrar };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Updates a farm that must exist. Only non-blank arguments are validated and added to SET;
	 * blank ones leave their column unchanged.
	 */
	public DBResultModel update(String farmUid, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, String stationRegistrar) {
		farmUid = FarmValidation.instance().validateFarmUid(farmUid, false, true);
		// Up to six SET values plus the WHERE value.
		Object[] params = new Object[7];
		int i = 0;
		String query = "UPDATE ConfigFarm SET ";

		if (region != null && !region.trim().isEmpty()) {
			query += (i > 0 ? "," : "") + "region=?";
			params[i] = FarmValidation.instance().validateRegion(region);
			i++;
		}
		if (coreVip != null && !coreVip.trim().isEmpty()) {
			query += (i > 0 ? "," : "") + "coreVip=?";
			params[i] = FarmValidation.instance().validateCoreVip(coreVip);
			i++;
		}
		if (beVip != null && !beVip.trim().isEmpty()) {
			query += (i > 0 ? "," : "") + "beVip=?";
			params[i] = FarmValidation.instance().validateBeVip(beVip);
			i++;
		}
		if (feVip != null && !feVip.trim().isEmpty()) {
			query += (i > 0 ? "," : "") + "feVip=?";
			params[i] = FarmValidation.instance().validateFeVip(feVip);
			i++;
		}
		if (outboundProxy != null && !outboundProxy.trim().isEmpty()) {
			query += (i > 0 ? "," : "") + "outboundProxy=?";
			params[i] = FarmValidation.instance().validateOutboundProxy(outboundProxy);
			i++;
		}
		if (stationRegistrar != null && !stationRegistrar.trim().isEmpty()) {
			query += (i > 0 ? "," : "") + "stationRegistrar=?";
			params[i] = FarmValidation.instance().validateStationRegistrar(stationRegistrar);
			i++;
		}

		// The WHERE value is bound last because its placeholder follows every SET placeholder.
		query += " WHERE farmUid=?";
		params[i] = farmUid;
		i++;

		// Trims the array to exactly the number of "?" in the query.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i);
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	/**
	 * Deletes a farm that must exist, together with its POPs.
	 */
	public DBResultModel delete(String farmUid) {
		farmUid = FarmValidation.instance().validateFarmUid(farmUid, false, true);

		String query = "DELETE FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigFarm WHERE farmUid=?);";
		Object[] params = { farmUid };
		DBMysqlManager.instance().mysqlExecute(query, params);

		query = "DELETE FROM ConfigFarm WHERE farmUid=?;";
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Gets the farm by its uid, or null.
	 */
	public ConfigFarm get(String farmUid) {
		String query = "SELECT * FROM ConfigFarm WHERE farmUid=? LIMIT 1;";
		Object[] params = { farmUid };

		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Gets the uid of the farm with the numeric farmId, or null.
	 */
	public String getFarmUid(long farmId) {
		String query = "SELECT farmUid FROM ConfigFarm WHERE farmId=?;";
		Object[] params = { farmId };

		RowMapper<String> stringMapper = new StringMysqlRowMapper();
		String farmUid = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, stringMapper);
		if (logger.isDebugEnabled()) logger.debug("getFarmUid from DB [" + farmUid + "] ");
		return farmUid;
	}

	/**
	 * Gets the farm of the domain, or null.
	 */
	public ConfigFarm getByDomainUid(String domainUid) {
		String query = "SELECT f.* FROM ConfigFarm f JOIN ConfigDomain d ON d.farmId = f.farmId WHERE d.domainUid=? LIMIT 1;";
		Object[] params = { domainUid };

		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Gets the farm of the station's domain, or null.
	 */
	public ConfigFarm getByStationUid(String stationUid) {
		String query = "SELECT f.* FROM ConfigFarm f JOIN ConfigDomain d ON d.farmId = f.farmId "
				+ "JOIN ConfigStation s ON s.domainId = d.domainId WHERE s.stationUid=? LIMIT 1;";
		Object[] params = { stationUid };

		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Gets the farm of the user's domain, or null.
	 */
	public ConfigFarm getByUserUid(String userUid) {
		String query = "SELECT f.* FROM ConfigFarm f JOIN ConfigDomain d ON d.farmId = f.farmId "
				+ "JOIN ConfigUser u ON u.domainId = d.domainId WHERE u.userUid=? LIMIT 1;";
		Object[] params = { userUid };

		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Checks that the database answers. A query that gives no result is reported through
	 * ExceptionManager.
	 */
	public int getFarmHeartbeat() {
		String query = "SELECT COUNT(*) FROM ConfigFarm;";

		RowMapper<Integer> intMapper = new IntMysqlRowMapper();
		Integer count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, null, intMapper);
		if (count == null) {
			exception.thrw(ExceptionManager.NVOIP_FARM_HEARTBEAT_CANNOT_GET_RESULTS_FROM_DB, "The farm heartbeat cannot get results from the DB ");
			return 0;
		}
		return count;
	}

	/**
	 * Returns the uids of all farms, or null when there are none.
	 */
	public List<String> getFarmUids() {
		String query = "SELECT farmUid FROM ConfigFarm;";

		RowMapper<String> stringMapper = new StringMysqlRowMapper();
		List<String> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, stringMapper, true);
		if (list == null || list.isEmpty()) {
			logger.warn("getFarmUids: No matching rows found in DB ");
			return null;
		}
		return list;
	}
}
