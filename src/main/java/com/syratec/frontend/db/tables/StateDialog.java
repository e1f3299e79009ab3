/*
 * Holds one SIP dialog's state in memory: host address, call identifiers and tags, state and
 * direction codes, contact, bridging and monitoring data, and the station, provider and domain it
 * belongs to. The no-argument constructor leaves every field zero or null. The string constructor
 * parses the address and the numeric state and direction from text, and passes the called user
 * through FEManager. Both IPv4 values, ipv4 and contactHost, are stored as packed ints and turned
 * back into text only by their getters, through FEManager.ipToString.
 */
package com.syratec.frontend.db.tables;

import com.syratec.frontend.manager.FEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

public class StateDialog {
	
	/**
	 * Every field ends at zero or null, the same as the Java defaults. A dialog built this way has
	 * no address, and getContactHost returns null until the setters fill it.
	 */
	public StateDialog(){
		this.stationId  = 0;
		this.ipv4 		= 0; 
		this.hostname 	= null;
		this.callId 	= null;
		this.vccCallId 	= null;
		this.uuid 		= null;
		this.bridge_uuid= null;
		this.sipToUser 	= null;
		this.toTag 		= null;
		this.fromTag 	= null;
		this.providerId = 0;
		this.state 		= 0;
		this.direction  = 0;
		this.contact    = null;
		this.contactHost= 0;
		this.bridged    = 0;
		this.haUuid     = null;
		this.vccRecordInfo = null;
		this.domainUid    = null;
		this.eventId      = null;
		this.monitorUuid  = null;
		this.monitorMode  = 0;
		this.region       = null;
		
	}
	 
	/*
	 * ipv4 String
	 * hostname String
	 * call_id String
	 * uuid String 
	 * bridge_uuid String
	 * sip_to_user String
	 * toTag String
	 * fromTag String
	 * state String
	 * */
	public StateDialog(String ipv4, String hostname, String call_id, String vccCallId, String uuid, 
			String bridge_uuid, String haUuid, String sip_to_user, String toTag, String fromTag, String state, String domainUid, 
			String userUid, String eventId, String direction, String contact, String vccRecordInfo, 
			String monitorUuid, int monitorMode, String region){
		
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr 	= InetAddresses.forString(ipv4);
			this.ipv4 = InetAddresses.coerceToInteger(addr);
		}
		
		this.hostname 	= hostname;
		this.callId 	= call_id;
		this.vccCallId  = vccCallId;
		this.uuid		= uuid;
		this.bridge_uuid = bridge_uuid;
		// This goes through FEManager.convertPlus here and in setSipToUser, so both ways of
		// setting the field give the same result.
		this.sipToUser 	= FEManager.instance().convertPlus(sip_to_user);
		this.toTag 	  	= toTag;
		this.fromTag 	= fromTag;
		// state and direction arrive as decimal text, and a null or non-numeric value throws
		// NumberFormatException, so no object is built. stationId, providerId and contactHost are
		// not set by this constructor and stay 0.
		this.state 		= Integer.parseInt(state);
		this.userUid    = userUid;
		this.domainUid  = domainUid;
		this.eventId    = eventId;
		this.direction  = Integer.parseInt(direction);
		this.contact    = contact;
		this.bridged	= 0;
		this.haUuid     = haUuid;
		this.vccRecordInfo = vccRecordInfo;
		this.monitorUuid = monitorUuid;
		this.monitorMode = monitorMode;
		this.region      = region;
	}
	
	public void setBridged(int bridged) {
        this.bridged = bridged;
    }
	public int getBridged() {
        return bridged;
    }
	/* the following methods are the setters and getters for StateDialog*/
	public void setStationId(long stationId) {
		this.stationId = stationId;
	}
	public long getStationId(){
		return stationId;
	}
	/**
	 * Takes an address that is already packed, unlike the constructor, which parses text. No
	 * conversion is done here.
	 */
	public void setIpv4 (int IP) {
		this.ipv4 = IP ;
	}
	/**
	 * Returns text built from the packed int, so this getter and setIpv4 work with different forms
	 * of the same value.
	 */
	public String getIpv4 () {
		
		return FEManager.instance().ipToString(this.ipv4);
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getHostname(){
		return hostname;
	}
	public void setCallId(String call_id) {
		this.callId = call_id;
	}
	public String getCallId(){
		return callId;
	}
	public void setVccCallId(String vccCallId) {
        this.vccCallId = vccCallId;
    }
	public String getVccCallId(){
        return vccCallId;
    }
	
	public void setContact (String contact) {
		this.contact = contact;
	}
	public String getContact() {
		return this.contact;
	}
	
	public void setContactHost(int contactHost) {
		this.contactHost = contactHost;
	}
	
	public String getContactHost() {
		
		// 0 means unset and returns null. A negative value is an address from 128.0.0.0 up.
		if (this.contactHost != 0) {
			return FEManager.instance().ipToString(contactHost);
		}
		
		return null;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getUuid(){
		return uuid;
	}
	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}
	public String getUserUid(){
		return userUid;
	}	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getEventId(){
		return eventId;
	}
	
	public String getBridgeUuid() {
		return this.bridge_uuid;
	}
	public void setBridgeUuid(String bridge_uuid) {
		this.bridge_uuid = bridge_uuid;
	}
	public void setSipToUser(String sip_to_user) {
		this.sipToUser = FEManager.instance().convertPlus(sip_to_user);
	}
	public String getSipToUser(){
		return sipToUser;
	}
	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}
	public long getProviderId(){
		return providerId;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getState(){
		return state;
	}
	/*
	 * @return the domainUid
	 */
	public String getDomainUid() {
		return domainUid;
	}
	/* 
	 *@param domainUid the domainUid to set
	 */
	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}
	
	public void setDirection(int direction) {
        this.direction = direction;
    }
	
	public int getDirection(){
        return direction;
    }
	
	/**
	 * @param haUuid the haUuid to set
	 */
	public void setHaUuid(String haUuid) {
		this.haUuid = haUuid;
	}
	
	public String getHaUuid() {
		return haUuid;
	}
	/**
	 * @param vccRecordInfo the vccRecordInfo to set
	 */
	public void setVccRecordInfo(String vccRecordInfo) {
		this.vccRecordInfo = vccRecordInfo;
	}
	public String getVccRecordInfo() {
		return vccRecordInfo;
	}
	
	public void setMonitorUuid(String monitorUuid) {
		this.monitorUuid = monitorUuid;
	}
	public String getMonitorUuid() {
		return monitorUuid;
	}
	
	public void setMonitorMode(int monitorMode) {
		this.monitorMode = monitorMode;
	}
	public int getMonitorMode() {
		return monitorMode;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	public String getRegion () {
		return this.region;
	}
	
	
	public String getToTag(){
		return toTag;
	}
	public void setToTag(String sip_to_tag) {
		this.toTag = sip_to_tag;
	}
	public String getFromTag(){
		return fromTag;
	}
	public void setFromTag(String sip_from_tag) {
		this.fromTag = sip_from_tag;
	}
	
	/**
	 * Prints ipv4 and contactHost as their raw int values instead of through ipToString. userUid,
	 * eventId and vccRecordInfo are left out.
	 */
	public String toString() {
		return "StateDialog [StationId=" + this.stationId + "]"
				+ "[ipv4=" + this.ipv4 + "]"
				+ "[hostname=" + this.hostname + "]"
				+ "[uuid=" + this.uuid + "]"
				+ "[bridge_uuid=" + this.bridge_uuid + "]"
				+ "[haUuid=" + this.haUuid + "]"
				+ "[callId=" + this.callId + "]"
				+ "[vccCallId=" + this.vccCallId + "]"
				+ "[sipToUser=" + this.sipToUser + "]"
				+ "[providerId=" + this.providerId + "]"
				+ "[domainUid=" + this.domainUid + "]"
				+ "[toTag=" + this.toTag + "]" 
				+ "[fromTag=" + this.fromTag + "]"
				+ "[state=" +  this.state + "]"	
				+ "[direction=" + this.direction + "]"
				+ "[region=" + this.region + "]"
				+ "[contact=" + this.contact + "]"
				+ "[contactHost=" + this.contactHost + "]"
				+ "[bridged=" + this.bridged + "]"
				+ "[monitorUuid=" + this.monitorUuid + "]"
				+ "[monitorMode=" + this.monitorMode + "]";
	}

	/*
	 * Data Members
	 * */
	private long stationId;
	private int ipv4;
	private String hostname;
	private String uuid;
	private String bridge_uuid; 
	private String callId;
	private String vccCallId;
	private String sipToUser;
	private String toTag;
	private String fromTag;
	private long providerId;
	private int state ;
	private String domainUid ;
	private String userUid ;
	private String eventId;
	private int direction ;
	private String contact;
	private int contactHost;// ipv4
	private int bridged;
	private String haUuid;
	private String vccRecordInfo;
	private String monitorUuid;
	private int monitorMode;
	private String region;
}
