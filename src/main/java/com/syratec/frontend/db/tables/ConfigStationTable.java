package com.syratec.frontend.db.tables;

import com.syratec.frontend.Api;
import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.validation.NumberValidation;
import com.syratec.frontend.validation.StationValidation;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/*
 * Class:ConfigStationTable                                                                                                           *
 * this class takes care of the ConfigStation table 
 */
public class ConfigStationTable {
	private static final Logger logger = LoggerFactory.getLogger(ConfigStationTable.class);
	private static final ExceptionManager exception = ExceptionManager.instance();
	private static volatile ConfigStationTable configStationTable = null ;
	
	/*
	 * getInstance: singleton design pattern for thread safe instantiation of the Singleton object
	 */
	private ConfigStationTable(){
	}
	
	/**
	 * Lazy double-checked locking; the field is volatile so another thread never sees a half-built
	 * instance.
	 */
	public static ConfigStationTable instance() {
		if(configStationTable == null) {
			synchronized (ConfigStationTable.class) {
				if(configStationTable == null) {
					configStationTable = new ConfigStationTable();
				}
			}
		}
		return configStationTable;
	}
	
	/*
	 * Function: add
	 * @parm stationUid String
	 * @parm domainId String
	 * @parm sipUsername long
	 * @parm ha1 String
	 * @parm password String
	 * @parm stationType String
	 * @parm uri String
	 * @parm number String
	 * @parm codecUid String
	 * @parm primaryRegion String
	 * @parm backupRegion String
	 */
	public DBResultModel add( String stationUid, String domainId, long sipUsername, String ha1, String password, 
			   				  String stationType, String uri, String number, String codecUid, String primaryRegion, String backupRegion) {
		
		
		if(domainId == null || domainId.isEmpty()) {
			exception.thrw(ExceptionManager.NVOIP_STATION_DOMAIN_NOT_FOUND,"The domainId is empty ");
		}
		// The domain must exist with a positive id; its numeric id, not the domainId string, is
		// what gets stored.
		ConfigDomain domainRow = ConfigDomainTable.instance().get(domainId);
		if(domainRow == null || domainRow.getDomainId() <= 0 ) {
			exception.thrw(ExceptionManager.NVOIP_STATION_DOMAIN_NOT_FOUND,"The domainId is not available in the DB ");
		}
		
		String codecId = ConfigCodecProfilesTable.instance().getCodecId(codecUid);
		String query = "INSERT INTO ConfigStation (stationUid, domainId, username, ha1, password, "
		        + "type, uri, number, codecId, primaryRegion, backupRegion ) VALUES (?,?,?,?,?,?,?,?,?,?,?);";
		
		stationType 		= StationValidation.instance().validateType(stationType);
		// An existing row with this uid is not refused: it is replaced below.
		stationUid  		= StationValidation.instance().validateStationUid(stationUid, false, false);
		
		if(stationType.equals("softphone")) {
			if(primaryRegion != null && !primaryRegion.isEmpty()) {
				primaryRegion = StationValidation.instance().validateRegion(primaryRegion);
			}
			if(backupRegion != null && !backupRegion.isEmpty()) {
				backupRegion = StationValidation.instance().validateRegion(backupRegion);
			}
			// When ha1 is given, the password is not validated. Both values are still inserted as
			// they are after this block.
			if(ha1 != null && !ha1.isEmpty()) {
				ha1  = StationValidation.instance().validateHa1(ha1);
			}
			else if(password != null && !password.isEmpty()) {
				password = StationValidation.instance().validatePassword(password);
			}
		}
		 
		if(stationType.equals("gateway")) {
			uri = StationValidation.instance().validateURI(uri);
 
		}
		
		if(stationType.equals("pstn")) {
			number 				= NumberValidation.instance().validateNumber(number, true, false);
		}
		
		// Any row sharing this uid, username, uri or number is deleted once the input above is
		// valid, so re-adding a station replaces it instead of adding a duplicate. The SIP username
		// is checked after it, since that check also refuses a username still in use.
		deleteStationIfExists(stationUid, sipUsername, uri, number);
		if(stationType.equals("softphone")) {
			sipUsername = StationValidation.instance().validateSipUsername(sipUsername);
		}
		
		int type = instance().getType(stationType);
		// Softphones, and any station with a nonzero sipUsername, store username and both regions.
		// Every other station stores NULL for username, primaryRegion and backupRegion, whatever
		// was passed.
		if(stationType == null || stationType.equals("softphone") || sipUsername != 0 ) {
		    Object[] params = {stationUid, domainRow.getDomainId(), sipUsername, ha1, 
		            password, type, uri, number, codecId, primaryRegion, backupRegion};
		    return DBMysqlManager.instance().mysqlExecute(query, params);
		}
		Object[] params = {stationUid, domainRow.getDomainId(), null, ha1, password, type, uri, number, codecId, null, null};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
	
	/*
	 * Function: get
	 * @parm stationUid String
	 * return ConfigStation
	 */
	public ConfigStation get( String stationUid){
		String query = "SELECT * FROM ConfigStation WHERE stationUid = '" + FEManager.instance().escape(stationUid) + "';";
		Object[] params = null;
		RowMapper<ConfigStation> rowMapper = new ConfigStationMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	/*
	 * Function: getByUsername
	 * @parm username String
	 * return ConfigStation
	 */
	public ConfigStation getByUsername( String username){
		String query = "SELECT * FROM ConfigStation WHERE username = ?;";
		Object[] params = {username};
		RowMapper<ConfigStation> rowMapper = new ConfigStationMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	/*
	 * Function: get with a exception raise in case the Station is not in the DataBase
	 * @parm stationUid String
	 * return ConfigStation
	 */
	public ConfigStation get( String stationUid, boolean isExists){
		ConfigStation configStation = get(stationUid);
		if(configStation == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Could not find station id [" + stationUid + "] ");
			}
			exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_STATION_ID_NOT_FOUND,"Could not find station id [" + stationUid + "] ");
		}
		return configStation;
	}
	 
	
	/*
	 * Function: getType
	 * @parm type String
	 * return int      
	 */
	public int getType(String type){
		if(type.equals("softphone")) { 
			return Api.SOFTPHONE_VAL;
		} else if (type.equals("pstn")) {
			return Api.PSTN_VAL;
		} else if (type.equals("gateway")) {
			return Api.GATEWAY_VAL;
		} else {
			exception.thrw(ExceptionManager.NVOIP_STATION_CONFIG_STATION_TYPE_DOES_NOT_EXIST,"Cannot find the type [" + type +"] in config station type ");
		}
		return 0;
	}
	
	
	
	/*
	 * Function: delete
	 * @parm stationUid String
	 * return DBResultModel
	 */
	public DBResultModel delete( String stationUid) {
		StationValidation.instance().validateStationUid(stationUid, false, true);
		String query = "DELETE FROM ConfigStation WHERE stationUid='" + FEManager.instance().escape(stationUid) + "';";
		Object[] parms = null;
		return DBMysqlManager.instance().mysqlExecute(query, parms);

	}
	
	/*
	 * Function: getStationIdByStationUid
	 * @parm stationUid String
	 * return String
	 */
	public String getStationIdByStationUid(String stationUid){
		String query = "SELECT stationId FROM ConfigStation WHERE stationUid = '"+FEManager.instance().escape(stationUid)+ "';";
		Object[] params = null;
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		Long stationId = DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if(logger.isDebugEnabled()) {
			logger.debug("getStationIdByStationUid from DB [" + stationId + "] ");
		}
		// A missing stationId gives null, not the text "null".
		return Objects.toString(stationId, null);
	}

	/**
	 * Only String and Long values are looked up. Any other type, including Integer and null, gives
	 * false.
	 */
	public boolean isColExist(String col, Object value) {
		if(value instanceof String) {
			return DBMysqlManager.instance().isStringColExist(col, (String)value, "ConfigStation");
		}
		if(value instanceof Long ) {
			return DBMysqlManager.instance().isLongColExist(col, (Long)value, "ConfigStation");
		}
		return false;
	}
	
	/* delete the same station if it exists before add
	 * 
	 * */
	public void deleteStationIfExists(String stationUid, long sipUsername, String uri, String number) {
		String countQuery = "SELECT COUNT(*) FROM ConfigStation WHERE ";
		String deleteQuery = "DELETE  FROM ConfigStation WHERE ";
		String query  = "";
		Object[] params = new Object[7];
		int i = 0;
		if(stationUid != null && !stationUid.isEmpty()) {
			query += " stationUid=? ";
			params[i] = stationUid;
			i++;
 		}
		if(sipUsername != 0) {
			if(i > 0) {
				query += " OR username=? ";
			} else {
				query +=  "  username=? ";
			}
			params[i] = sipUsername;
			i++;
		}
		
		if(uri != null && !uri.isEmpty()) {
			if( i > 0) {
				query += " OR uri=? ";
			} else {
				query += " uri=? ";
			}
			params[i] = uri;
			i++;
		}
		
		if(number != null && !number.isEmpty()) {
			if(i > 0) {
				query += " OR number=? ";
			} else {
				query += " number=? ";
			}
			params[i] = number;
			i++;
		}
		// Trims params to the placeholders actually added, so their count matches the query.
		Object[] final_params =  new Object[i];
		System.arraycopy(params, 0, final_params, 0, i);
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(countQuery + query, final_params, rowMapper);
		// The COUNT comes first, so the DELETE runs only when some row matches.
		if(count > 0) {
			DBMysqlManager.instance().mysqlExecute(deleteQuery + query, final_params);
		}
	}
	
	
	
	/*
	 * this method searches the station table for a station with username or number = sipToUser; returns true if it is found and false if it is not found
	 * */
	public boolean isStation(String sipToUser) 
	{
		// The EXISTS yields 1 if sipToUser matches a username or a number in any row, and 0
		// otherwise.
		String query = "SELECT EXISTS(SELECT * FROM ConfigStation WHERE username =? UNION SELECT * FROM ConfigStation WHERE number=?)";
		 Object [] params = new Object[2];
	     params[0]= sipToUser;
	     params[1]= sipToUser;
	     RowMapper<Integer> rowMapper = new IntMysqlRowMapper(); 
	     int count =  DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	     logger.info("isStation count [" + count + "] ");
	     if(count > 0) {
	    	 return true;
	     }
	      
	      return false;
	}
	
}
