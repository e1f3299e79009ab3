/*
 * Reads and writes registration rows through one shared instance, sending parameterized SQL to
 * DBMysqlManager. add turns empty address and port text into "0" and dotted addresses into ints
 * before the insert. delete looks up the station by username and removes every row for it. The two
 * contact readers pick the newest row for a station uid; one returns the contact as stored and one
 * cuts out the user part of a sip URI.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.manager.DBMysqlManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateRegistrationTable {	
	
	private final static Logger logger = LoggerFactory.getLogger(StateRegistrationTable.class);

	/**
	 * volatile lets the unlocked check in getInstance see a fully built instance.
	 */
	private volatile static StateRegistrationTable dbStateRegistrationTable = null;
	
	private StateRegistrationTable() {
		super();
	}
	
	public static StateRegistrationTable getInstance() {
		// Double-checked locking: the lock is taken only while the instance is still null, and the
		// inner check keeps two threads that both passed the outer one from each building an
		// instance.
		if (dbStateRegistrationTable == null) {
	         synchronized (StateRegistrationTable.class) {
	           if (dbStateRegistrationTable == null) {
	        	   dbStateRegistrationTable = new StateRegistrationTable();
	           }
	         }
	     }
		return dbStateRegistrationTable;
	}

	/**
	 * Add registered agent to DB.
	 * @param stationId - Station's ID
	 * @return Result of mysql execute add query
	 */
	public DBResultModel add(String stationId, String username, String contact, String expires, String ip, String port, String uacip, String uacport) {
		if (logger.isDebugEnabled()) {
			logger.debug("StateRegistrationTable add username:" + username + ", contact:" + contact +  ", Expires:" + expires +
					", StationId:" + stationId);
		}
		
		// Missing values become "0" so the insert binds a zero rather than a null.
		if (ip == null || ip.isEmpty()) {
			ip = "0";
		}
		if (port == null || port.isEmpty()) {
			port = "0";
		}
		
		if (uacip == null || uacip.isEmpty()) {
			uacip = "0";
		}
		if (uacport == null || uacport.isEmpty()) {
			uacport = "0";
		}
		int ip_address = 0;
		int uacip_address = 0;
		if (ip != null && !ip.isEmpty() && !ip.contentEquals("0")) {
	    	InetAddress addr = InetAddresses.forString(ip);
	    	ip_address = InetAddresses.coerceToInteger(addr);
	    }
		if (uacip != null && !uacip.isEmpty() && !uacip.contentEquals("0")) {
	    	InetAddress addr = InetAddresses.forString(uacip);
	    	uacip_address = InetAddresses.coerceToInteger(addr);
	    }
		
		String query = "INSERT INTO StateRegistration (stationId, username, contact, expires, ip, port, uacIp, uacPort) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
		Object []params = new Object[8];
		params[0] = stationId;
		params[1] = username;
		params[2] = contact;
		params[3] = expires;
		params[4] = ip_address;
		// Ports are bound as the strings given, not parsed here, unlike the two addresses.
		params[5] = port;
		params[6] = uacip_address;
		params[7] = uacport;
				
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
	
	/**
	 * Removes all the registrations for a specific station
	 * 
	 * @param username - The username for the unregister
	 * @return Result of mysql execute delete query
	 */
	public DBResultModel delete(String username) {
		// The username has to match a station, because that station's stationId is what the delete
		// filters on.
		ConfigStation station = ConfigStationTable.instance().getByUsername(username);
				
		String query = "DELETE FROM StateRegistration WHERE stationId=?";
		Object []params = new Object[1];
		params[0] = station.getStationId();

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public String getContact(String stationId) {
		// The argument is compared to stationUid and mapped to stationId by the subquery; ordering
		// by rowTime with LIMIT 1 keeps only the latest registration.
		String query  = "SELECT contact FROM StateRegistration WHERE stationId=(SELECT stationId FROM ConfigStation WHERE stationUid=?) ORDER BY rowTime DESC LIMIT 1;";
		Object []params = new Object[1];
		params[0] = stationId;
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public String getContactUsername(String stationId) {
		String query  = "SELECT contact FROM StateRegistration WHERE stationId=(SELECT stationId FROM ConfigStation WHERE stationUid=?) ORDER BY rowTime DESC LIMIT 1;";
		String []array = null;
		String []array1 = null;		
		Object []params = new Object[1];
		params[0] = stationId;
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String contact = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (contact != null && !contact.isEmpty()) {
			array = contact.split("sip:");
			if (array.length > 1 && array[1] != null) {
				array1 = array[1].split("@");
				contact = array1[0];
			}
		}
		return contact;
	}
}
