/*
 * Reads and writes ConfigPop rows, each holding a farm's addresses for one region, through a
 * lazily created singleton that builds SQL with bound parameters and hands it to DBMysqlManager.
 * Writes first pass addresses through FarmValidation and store what it returns. Reads find pops by
 * farm, or by walking from a domain, user, number or station through ConfigDomain to its farm.
 * Single-row lookups take the first match via LIMIT 1, while the list lookups return null rather
 * than an empty list when nothing matches.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.validation.FarmValidation;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class ConfigPopTable {

    /**
     * volatile lets the unlocked first check in instance() safely see a fully constructed object.
     */
    private static volatile ConfigPopTable configPopTable = null;

    private ConfigPopTable() {
    }

    public static ConfigPopTable instance() {
        if (configPopTable == null) {

            synchronized (ConfigPopTable.class) {

                if (configPopTable == null) {
                    configPopTable = new ConfigPopTable();
                }
            }
        }
        return configPopTable;
    }

    /**
     * Builds a table-qualified column list; for "f" it yields
     * "f.popId,f.region,f.farmId,f.coreVip,f.feVip,f.beVip,f.outboundProxy,f.stationRegistrar", so
     * joined queries return only ConfigPop columns.
     */
    public String getSelectFields(String tableName) {
        return tableName + "." + "popId" + "," + tableName + "." + "region" + "," + tableName + "." + "farmId" + ","
                + tableName + "." + "coreVip" + "," + tableName + "." + "feVip" + "," + tableName + "." + "beVip" + ","
                + tableName + "." + "outboundProxy" + "," + tableName + "." + "stationRegistrar";
    }

    /**
     * Every address and the region go through FarmValidation, and the returned values, not the raw
     * arguments, are inserted.
     */
    public DBResultModel add(long farmId, String region, String coreVip, String beVip, String feVip, String outboundProxy, String stationRegistrar) {
        String coreip_address = FarmValidation.instance().validateCoreVip(coreVip);
        String beip_address = FarmValidation.instance().validateBeVip(beVip);
        String feip_address = FarmValidation.instance().validateFeVip(feVip);
        outboundProxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
        stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);

        region = FarmValidation.instance().validateRegion(region);
        String query = "INSERT INTO ConfigPop (farmId, region, coreVip,beVip, feVip, outboundProxy, stationRegistrar) VALUES (?, ?, ?, ?, ?, ?, ?);";
        Object[] params = { farmId, region, coreip_address, beip_address, feip_address, outboundProxy, stationRegistrar };

        return DBMysqlManager.instance().mysqlExecute(query, params);
    }

    /**
     * Builds the SET clause only from arguments that are non-null and not blank, in the order
     * outboundProxy, stationRegistrar, coreVip, beVip, feVip, then matches on farmId and region.
     * Example: only coreVip and feVip given yields "SET coreVip=?,feVip=? WHERE farmId=? and
     * region = ?" with four parameters in that order.
     */
    public DBResultModel update(long farmId, String region, String coreVip, String beVip, String feVip, String outboundProxy, String stationRegistrar) {
        String outbound_proxy = null;
        String coreip_address = null;
        String beip_address = null;
        String feip_address = null;
        // Seven slots cover the five optional columns plus the two key values, so the array never
        // overflows.
        Object[] params = new Object[7];
        int i = 0;
        String query = "UPDATE ConfigPop SET ";

        if (outboundProxy != null && !outboundProxy.isEmpty() && !outboundProxy.trim().isEmpty()) {
            outbound_proxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
            if (i > 0) {
                query += ",outboundProxy=?";
            } else {
                query += "outboundProxy=?";
            }
            params[i] = outbound_proxy;
            i++;
        }
        if (stationRegistrar != null && !stationRegistrar.isEmpty() && !stationRegistrar.trim().isEmpty()) {
            stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);
            if (i > 0) {
                query += ",stationRegistrar=?";
            } else {
                query += "stationRegistrar=?";
            }
            params[i] = stationRegistrar;
            i++;
        }
        if (coreVip != null && !coreVip.isEmpty() && !coreVip.trim().isEmpty()) {
            coreip_address = FarmValidation.instance().validateCoreVip(coreVip);
            if (i > 0) {
                query += ",coreVip=?";
            } else {
                query += "coreVip=?";
            }
            params[i] = coreip_address;
            i++;
        }
        if (beVip != null && !beVip.isEmpty() && !beVip.trim().isEmpty()) {
            beip_address = FarmValidation.instance().validateBeVip(beVip);
            if (i > 0) {
                query += ",beVip=?";
            } else {
                query += "beVip=?";
            }
            params[i] = beip_address;
            i++;
        }
        if (feVip != null && !feVip.isEmpty() && !feVip.trim().isEmpty()) {
            feip_address = FarmValidation.instance().validateFeVip(feVip);
            if (i > 0) {
                query += ",feVip=?";
            } else {
                query += "feVip=?";
            }
            params[i] = feip_address;
            i++;
        }

        // The key values are appended after the SET values so their positions line up with the
        // placeholders added above.
        query += " WHERE farmId=? and region = ?";
        params[i] = farmId;
        i++;
        params[i] = region;
        i++;

        // Trims the array to the slots actually filled, so the parameter count matches the
        // placeholders.
        Object[] final_params = new Object[i];
        System.arraycopy(params, 0, final_params, 0, i);

        return DBMysqlManager.instance().mysqlExecute(query, final_params);
    }

    /**
     * Returns only the first pop of the farm, whichever row the database yields first.
     */
    public ConfigPop get(String farmId) {
        String query = "SELECT * FROM ConfigPop WHERE farmId=? LIMIT 1;";
        Object[] params = { farmId };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    /**
     * The subquery must yield at most one farmId for the given farmuid, or the database rejects
     * the comparison with =.
     */
    public ConfigPop getByFarmUid(String farmUid) {
        String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigFarm WHERE farmuid= ?) LIMIT 1;";
        Object[] params = { farmUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    /**
     * Returns every pop of the farm found by uid, or null when there are none, so callers must
     * check for null.
     */
    public List<ConfigPop> getAllPopsByFarmUid(String farmUid) {
        String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigFarm WHERE farmuid= ?);";
        Object[] params = { farmUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
        List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Same lookup as by farm uid, but the farm is taken from the domain's row in ConfigDomain.
     */
    public List<ConfigPop> getAllPopsByDomainUid(String domainUid) {
        String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigDomain WHERE domainUid=?); ";
        Object[] params = { domainUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
        List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Walks number to user to domain to farm, and returns all pops of that farm, or null.
     */
    public List<ConfigPop> getAllPopsByNumberUid(String numberUid) {
        String query = "SELECT * FROM ConfigPop f " + "JOIN ConfigDomain d on f.farmId = d.farmId " + "JOIN ConfigUser u on u.domainId = d.domainId "
                + "JOIN ConfigNumber n on n.userId = u.userId " + "WHERE n.numberUid=? ;";
        Object[] params = { numberUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
        List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Walks user to domain to farm and returns all its pops, or null.
     */
    public List<ConfigPop> getAllPopsByUserUid(String userUid) {
        String query = "SELECT * FROM ConfigPop f " + "JOIN ConfigDomain d on f.farmId = d.farmId " + "JOIN ConfigUser u on u.domainId = d.domainId "
                + "WHERE u.userUid=?;";
        Object[] params = { userUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
        List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Walks station to domain to farm and returns all its pops, or null.
     */
    public List<ConfigPop> getAllPopsByStationUid(String stationUid) {
        String query = "SELECT * FROM ConfigPop f " + "JOIN ConfigDomain d on f.farmId = d.farmId " + "JOIN ConfigStation u on u.domainId = d.domainId "
                + "WHERE u.stationUid=?;";
        Object[] params = { stationUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
        List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Picks the pop for one region within a farm, the pair that update also uses as its key.
     */
    public ConfigPop getByRegion(long farmId, String region) {
        String query = "SELECT * FROM ConfigPop WHERE farmId = ? AND region= ? LIMIT 1;";
        Object[] params = { farmId, region };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    /**
     * Uses SELECT *, so the row also carries ConfigDomain columns alongside the pop's.
     */
    public ConfigPop getByDomainUid(String domainUid) {
        String query = "SELECT * FROM ConfigPop f " + "JOIN ConfigDomain d on f.farmId = d.farmId " + "WHERE d.domainUid=? LIMIT 1;";
        Object[] params = { domainUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    public ConfigPop getByUserUid(String userUid) {
        String query = "SELECT * FROM ConfigPop f " + "JOIN ConfigDomain d on f.farmId = d.farmId " + "JOIN ConfigUser u on u.domainId = d.domainId "
                + "WHERE u.userUid=? LIMIT 1;";
        Object[] params = { userUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    /**
     * Unlike the SELECT * lookups, the qualified column list keeps the domain and station columns
     * out of the result.
     */
    public ConfigPop getByStationUid(String stationUid) {
        String query = "SELECT " + getSelectFields("f") + " FROM ConfigPop f JOIN ConfigDomain\td ON f.farmId \t= d.farmId "
                + "JOIN ConfigStation s on d.domainId = s.domainId " + "WHERE s.stationUid=? LIMIT 1;";
        Object[] params = { stationUid };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    /**
     * Finds the pop for a region within the farm that owns the given domain id.
     */
    public ConfigPop getByDomainIdAndRegion(long domainId, String region) {
        String query = "SELECT " + getSelectFields("p") + " FROM ConfigPop p JOIN ConfigDomain d ON p.farmId = d.farmId " + "WHERE d.domainId=? AND p.region=? LIMIT 1;";
        Object[] params = { domainId, region };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }

    /**
     * Deletes by popUid, a key separate from the farmId and region pair used by update.
     */
    public DBResultModel delete(String popUid) {
        String query = "DELETE FROM ConfigPop WHERE popUid=?";
        Object[] params = { popUid };

        return DBMysqlManager.instance().mysqlExecute(query, params);
    }

    /**
     * Returns the first pop whose outboundProxy equals the given value exactly.
     */
    public ConfigPop getByOutboundProxy(String proxy) {
        String query = "SELECT * FROM ConfigPop WHERE outboundProxy= ? LIMIT 1;";
        Object[] params = { proxy };

        RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();

        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }
}
