package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigStation table. type is 1 for a gateway, 2 for a PSTN station and 3 for a
 * softphone (ConfigStationTable.getType). A NULL username or codecId is held as 0.
 */
public class ConfigStation {

	private long stationId;
	private String stationUid;
	private long domainId;
	private long sipUsername;
	private int type;
	private String uri;
	private String number;
	private long codecId;
	private String primaryRegion;
	private String backupRegion;

	public ConfigStation() {
		super();
		this.stationId = 0;
		this.stationUid = null;
		this.domainId = 0;
		this.sipUsername = 0;
		this.type = 0;
		this.uri = null;
		this.number = null;
		this.codecId = 0;
		this.primaryRegion = null;
		this.backupRegion = null;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public String getStationUid() {
		return stationUid;
	}

	public void setStationUid(String stationUid) {
		this.stationUid = stationUid;
	}

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	/**
	 * The username column. 0 when the station has none.
	 */
	public long getSipUsername() {
		return sipUsername;
	}

	public void setSipUsername(long sipUsername) {
		this.sipUsername = sipUsername;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * The numeric id of the station's codec profile. 0 when the station has none.
	 */
	public long getCodecId() {
		return codecId;
	}

	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}

	public String getPrimaryRegion() {
		return primaryRegion;
	}

	public void setPrimaryRegion(String primaryRegion) {
		this.primaryRegion = primaryRegion;
	}

	public String getBackupRegion() {
		return backupRegion;
	}

	public void setBackupRegion(String backupRegion) {
		this.backupRegion = backupRegion;
	}

	@Override
	public String toString() {
		return "ConfigStation [stationId=" + stationId + "]"
				+ "[stationUid=" + stationUid + "]"
				+ "[domainId=" + domainId + "]"
				+ "[sipUsername=" + sipUsername + "]"
				+ "[type=" + type + "]"
				+ "[uri=" + uri + "]"
				+ "[number=" + number + "]"
				+ "[codecId=" + codecId + "]"
				+ "[primaryRegion=" + primaryRegion + "]"
				+ "[backupRegion=" + backupRegion + "]";
	}
}
