/*
 * Holds one farm's configuration record as a plain bean that JAXB can turn into and read from XML
 * as a root element: a numeric id and a uid, a region, core, back-end and front-end VIP strings,
 * an outbound proxy, a station registrar and a data-center number. All state lives in these
 * fields, each reached through a plain getter and setter that checks nothing.
 */
package com.syratec.frontend.db.tables;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ConfigFarm {

	

	private long farmId;
	private String farmUid;
	private String region;
	private String coreVip;
	private String beVip;
	private String feVip;
	private String outboundProxy;
	private String stationRegistrar;
	private int dataCenter;
	

	

	/**
	 * JAXB needs this no-argument form to build the object before filling fields; it leaves region
	 * as an empty string, farmId and dataCenter as 0, and every other string null.
	 */
	public ConfigFarm() {
		super();
		this.farmId = 0;
		this.region ="";
		this.farmUid = null;
		this.coreVip = null;
		this.beVip = null;
		this.feVip = null;
		this.outboundProxy = null;
		this.stationRegistrar = null;
		this.dataCenter = 0;
	}

	/**
	 * The argument order puts dataCenter before stationRegistrar, which is not the field order, so
	 * positional callers must follow this signature exactly.
	 */
	public ConfigFarm(long farmId, String farmUid, String region, String coreVip, String beVip, String feVip, String outboundProxy, int dataCenter, String stationRegistrar) {
		super();
		this.farmId = farmId;
		this.farmUid = farmUid;
		this.region = region;
		this.coreVip = coreVip;
		this.beVip = beVip;
		this.feVip = feVip;
		this.outboundProxy = outboundProxy;
		this.stationRegistrar = stationRegistrar;
		this.dataCenter = dataCenter;
		
	}
	
	
	public String getFarmUid() {
		return farmUid;
	}

	public void setFarmUid(String farmUid) {
		this.farmUid = farmUid;
	}
	
	
	public void setFarmId(long farmId) {
		this.farmId = farmId;
	}
	
	
	public long getFarmId() {
		return farmId;
	}

	
	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
	
	public void setCoreVip(String coreVip) {
		this.coreVip = coreVip;
	}

	public String getCoreVip() {
		return coreVip;
	}

	public void setFeVip(String feVip) {
		this.feVip = feVip;
	}

	public String getFeVip() {
		return feVip;
	}

	public void setBeVip(String beVip) {
		this.beVip = beVip;
	}

	public String getBeVip() {
		return beVip;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}
	
	
	public void setDataCenter(int dataCenter) {
		this.dataCenter = dataCenter;
	}
	
	public int getDataCenter() {
		return dataCenter;
	}
	
	
	public void setStationRegistrar(String stationRegistrar) {
		this.stationRegistrar = stationRegistrar;
	}
	
	public String getStationRegistrar() {
		return stationRegistrar;
	}
	

	

	/**
	 * Prints fields in its own order, with region and stationRegistrar last, each wrapped in
	 * brackets.
	 */
	@Override
	public String toString() {
		return "ConfigFarm [farmId=" + farmId + "]"
				+ "[farmUid=" + farmUid + "]"
				+ "[coreVip=" + coreVip + "]"
				+ "[beVip=" + beVip + "]"
				+ "[feVip=" + feVip + "]"
				+ "[outboundProxy=" + outboundProxy + "]"
				+ "[dataCenter=" + dataCenter + "]"
				+ "[region=" + region + "]"
				+ "[stationRegistrar=" + stationRegistrar + "]";
	}

    
	
}
