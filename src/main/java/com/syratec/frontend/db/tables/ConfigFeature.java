/*
 * Holds one feature's state in one domain. The constructor starts every field empty (null strings,
 * status 0), and the setters fill it, as ConfigFeatureMysqlRowMapper does for each row.
 */
package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigFeature table. A _TOALL feature is stored with domainUid "0".
 */
public class ConfigFeature {

	private String domainUid;
	private String feature;
	/**
	 * Read with getInt, so a NULL column arrives as 0, the same value a new object has.
	 */
	private int featureStatus;

	public ConfigFeature() {
		super();
		this.domainUid = null;
		this.feature = null;
		this.featureStatus = 0;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public int getFeatureStatus() {
		return featureStatus;
	}

	public void setFeatureStatus(int featureStatus) {
		this.featureStatus = featureStatus;
	}

	@Override
	public String toString() {
		return "ConfigFeature [domainUid=" + domainUid + "]"
				+ "[feature=" + feature + "]"
				+ "[featureStatus=" + featureStatus + "]";
	}
}
