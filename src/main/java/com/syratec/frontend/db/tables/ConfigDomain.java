package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigDomain table. domainId and farmId are the numeric row ids; domainUid is the
 * id the API uses.
 */
public class ConfigDomain {

	/** The domain id. */
	private long domainId;

	/** The domain uid. */
	private String domainUid;

	/** The farm id. */
	private long farmId;

	/** The name. */
	private String name;

	/** The vcc url. */
	private String vccUrl;

	/** The status. */
	private int status;

	/** The language. */
	private int language;

	/** The time zone. */
	private String timeZone;

	/** The type: 1 when the domain is also served by the POPs, 0 otherwise. */
	private int type;

	/**
	 * Instantiates a new config domain.
	 */
	public ConfigDomain() {
		this.domainId = 0;
		this.domainUid = null;
		this.farmId = 0;
		this.name = null;
		this.vccUrl = null;
		this.status = 0;
		this.language = 0;
		this.timeZone = null;
		this.type = 0;
	}

	/**
	 * Gets the domain id.
	 *
	 * @return the domainId
	 */
	public long getDomainId() {
		return domainId;
	}

	/**
	 * Sets the domain id.
	 *
	 * @param domainId the domainId to set
	 */
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	/**
	 * Gets the domain uid.
	 *
	 * @return the domainUid
	 */
	public String getDomainUid() {
		return domainUid;
	}

	/**
	 * Sets the domain uid.
	 *
	 * @param domainUid the domainUid to set
	 */
	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	/**
	 * Gets the farm id.
	 *
	 * @return the farmId
	 */
	public long getFarmId() {
		return farmId;
	}

	/**
	 * Sets the farm id.
	 *
	 * @param farmId the farmId to set
	 */
	public void setFarmId(long farmId) {
		this.farmId = farmId;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the vcc url.
	 *
	 * @return the vccUrl
	 */
	public String getVccUrl() {
		return vccUrl;
	}

	/**
	 * Sets the vcc url.
	 *
	 * @param vccUrl the vccUrl to set
	 */
	public void setVccUrl(String vccUrl) {
		this.vccUrl = vccUrl;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Sets the language.
	 *
	 * @param language the language to set
	 */
	public void setLanguage(int language) {
		this.language = language;
	}

	/**
	 * Sets the time zone.
	 *
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ConfigDomain [domainId=" + domainId + "][domainUid=" + domainUid + "][farmId=" + farmId
				+ "][name=" + name + "][vccUrl=" + vccUrl + "][status=" + status + "][language=" + language
				+ "][timeZone=" + timeZone + "][type=" + type + "]";
	}
}
