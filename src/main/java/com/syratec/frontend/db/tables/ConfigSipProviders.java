/*
 * Carries one SIP provider as read from the database: the constructor leaves strings null and
 * numbers 0, and ConfigSipProvidersMysqlRowMapper fills each field by column name.
 * ConfigSipProviderErrorCodesTable looks a provider up by its uid and stores getProviderId beside
 * a SIP code, so the numeric id is what links the two tables.
 */
package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigSipProviders table. providerId and codecId are the numeric row ids;
 * providerUid is the id the API uses. The provider GET reply is this object as JSON.
 */
public class ConfigSipProviders {

	/**
	 * Numeric key that ConfigSipProviderErrorCodes stores in its providerId column; it stays 0
	 * until a row or a caller sets it.
	 */
	private long providerId;
	private String providerUid;
	private String name;
	private String flags;
	private String fromUser;
	private String fromDomain;
	private String toDomain;
	/**
	 * A numeric id only; no codec details are kept on this object.
	 */
	private long codecId;
	/** Milliseconds; 0 when not set. */
	private long inboundDelay;

	/**
	 * These defaults are also what the mapper yields for NULL numeric columns, so the numbers of a
	 * new object and of an all-NULL row look the same.
	 */
	public ConfigSipProviders() {
		this.providerId = 0;
		this.providerUid = null;
		this.name = null;
		this.flags = null;
		this.fromUser = null;
		this.fromDomain = null;
		this.toDomain = null;
		this.codecId = 0;
		this.inboundDelay = 0;
	}

	public long getProviderId() {
		return providerId;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	public String getProviderUid() {
		return providerUid;
	}

	public void setProviderUid(String providerUid) {
		this.providerUid = providerUid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getFromDomain() {
		return fromDomain;
	}

	public void setFromDomain(String fromDomain) {
		this.fromDomain = fromDomain;
	}

	public String getToDomain() {
		return toDomain;
	}

	public void setToDomain(String toDomain) {
		this.toDomain = toDomain;
	}

	public long getCodecId() {
		return codecId;
	}

	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}

	public long getInboundDelay() {
		return inboundDelay;
	}

	public void setInboundDelay(long inboundDelay) {
		this.inboundDelay = inboundDelay;
	}

	@Override
	public String toString() {
		// Lists all nine fields, the numeric ids included, in the same [name=value] style as the
		// other row classes, for log lines.
		return "ConfigSipProviders [providerId=" + providerId + "][providerUid=" + providerUid + "][name=" + name
				+ "][flags=" + flags + "][fromUser=" + fromUser + "][fromDomain=" + fromDomain
				+ "][toDomain=" + toDomain + "][codecId=" + codecId + "][inboundDelay=" + inboundDelay + "]";
	}
}
