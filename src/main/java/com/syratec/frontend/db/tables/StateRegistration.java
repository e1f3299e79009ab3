/*
 * Holds one registration in memory: station, numeric username, contact string, expiry and two
 * address and port pairs. Addresses are kept as ints rather than text. The string constructor
 * parses every text field and packs dotted addresses into ints with Guava. The setters and getters
 * then move the values in and out.
 */
package com.syratec.frontend.db.tables;

import com.google.common.net.InetAddresses;

import java.io.Serializable;
import java.net.InetAddress;

public class StateRegistration implements Serializable {
	private static final long serialVersionUID = 1L;
	private long stationId;
	private long username;
	private String contact;
	private int expires;
	/**
	 * IPv4 address packed into an int by coerceToInteger, high byte first; it stays 0 when no
	 * address was given.
	 */
	private int ip;
	private int port;
	private int uacIp;
	private int uacPort;
	
	public StateRegistration() { 
		this.stationId = 0;
		this.username = 0;
		this.contact = null; 
		this.expires = 0;  
		this.ip = 0;
		this.port = 0;
		this.uacIp = 0;
		this.uacPort = 0;
	};

	/**
	 * Each numeric argument must parse, or NumberFormatException is thrown; ip and uac_ip may be
	 * null or empty and then stay 0, while port and uac_port must hold numbers.
	 */
	public StateRegistration(String station_id, String username, String contact, String expires, String ip, String port, String uac_ip, String uac_port) {
		super();
		this.stationId = Long.parseLong(station_id);
		this.username = Long.parseLong(username);
		this.contact = contact;
		this.expires = Integer.parseInt(expires);			
		if (ip != null && !ip.isEmpty()) {
	    	InetAddress addr = InetAddresses.forString(ip);
	    	this.ip = InetAddresses.coerceToInteger(addr);
	    }
		if (uac_ip != null && !uac_ip.isEmpty()) {
	    	InetAddress addr = InetAddresses.forString(uac_ip);
	    	this.uacIp = InetAddresses.coerceToInteger(addr);
	    }
		this.port = Integer.parseInt(port);
		this.uacPort = Integer.parseInt(uac_port);
	}

	public long getUsername() {
		return username;
	}

	public void setUsername(long username) {
		this.username = username;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long station_id) {
		this.stationId = station_id;
	}

	public int getExpires() {
		return expires;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}
	
	public int getIp() {
		return ip;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getUacip() {
		return uacIp;
	}

	public void setUacip(int uac_ip) {
		this.uacIp = uac_ip;
	}

	public int getUacport() {
		return uacPort;
	}

	public void setUacport(int uac_port) {
		this.uacPort = uac_port;
	}

	/**
	 * Shows only station, username, contact and expiry; the address and port fields are left out
	 * of the text.
	 */
	@Override
	public String toString() {
		return "Registration [stationId=" + stationId + ", username=" + username + ", contact=" + contact + ", expires="
				+ expires + "]";
	}
}
