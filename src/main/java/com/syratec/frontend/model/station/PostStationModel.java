/*
 * Holds a station create request with defaults set in the constructor: stationType is "softphone",
 * and both primary and backup region are the region that ConfManager reports. The two region
 * setters ignore null, so a body that omits a region or sends it as null keeps that default. The
 * other setters store whatever they get, including null. Nothing here checks how the station
 * fields relate to one another.
 */
package com.syratec.frontend.model.station;

import com.syratec.frontend.manager.ConfManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostStationModel
{
	private static final Logger logger = LoggerFactory.getLogger(PostStationModel.class);

	private String stationId;
	private String domainId;
	private long sipUsername;
	private String ha1;
	private String password;
	private String stationType;
	private String uri;
	private String number;
	private String codecId;
	
	/**
	 * Primary and backup region both start as the configured region and change only when a setter
	 * gets a non-null value.
	 */
	private String primaryRegion;
	private String backupRegion;

	public PostStationModel()
	{
		logger.debug("Post station model created ");
		// A request that never sets stationType keeps "softphone".
		this.stationType = "softphone";
		// Both regions come from the same config call, so a request naming neither ends up with
		// the same primary and backup region.
		this.primaryRegion = ConfManager.instance().getRegion();
		this.backupRegion = ConfManager.instance().getRegion();
	}

	public void setStationId(String stationId)
	{
		this.stationId = stationId;
	}

	public String getStationId()
	{
		return this.stationId;
	}

	public void setDomainId(String domainId)
	{
		this.domainId = domainId;
	}

	public String getDomainId()
	{
		return this.domainId;
	}

	public void setSipUsername(long sipUsername)
	{
		this.sipUsername = sipUsername;
	}

	public long getSipUsername()
	{
		return this.sipUsername;
	}

	public void setHa1(String ha1)
	{
		this.ha1 = ha1;
	}

	public String getHa1()
	{
		return this.ha1;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setStationType(String stationType)
	{
		this.stationType = stationType;
	}

	public String getStationType()
	{
		return this.stationType;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getUri()
	{
		return this.uri;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return this.number;
	}

	public void setCodecId(String codecId)
	{
		this.codecId = codecId;
	}

	public String getCodecId()
	{
		return this.codecId;
	}
	public String getPrimaryRegion() {
		return this.primaryRegion;
	}
	
	public void setBackupRegion(String backupRegion) {
		// A null argument leaves the current value unchanged. For example, with primary "eu" and
		// backup null, primary becomes "eu" and backup stays the configured region.
		if (backupRegion != null ) 
			this.backupRegion = backupRegion;
	}

	public String getBackupRegion() {
		return this.backupRegion;
	}

	public void setPrimaryRegion(String primaryRegion) {
		// Same null rule as setBackupRegion: only a non-null value replaces the configured region.
		if (primaryRegion != null ) 
			this.primaryRegion = primaryRegion;
	}

	
}
