package com.syratec.frontend.db.tables;

/**
 * The Class ConfigCodecProfiles.
 */
public class ConfigCodecProfiles{
	
	/** The codec id. */
	private long codecId;
	
	/** The codec uid. */
	private String codecUid;
	
	/** The flag. */
	private int flag;
	
	/** The codecs. */
	private String codecs;
	
	/** The ptime. */
	private int ptime;
	
	/** The ptype. */
	private int ptype;

	/**
	 * Instantiates a new config codec profiles.
	 */
	public ConfigCodecProfiles()
	{
		// These are the values Java would assign anyway: zero for the numbers and null for the
		// strings.
		this.codecId=0;
		this.codecUid=null;
		this.flag=0;
		this.codecs=null;
		this.ptime=0;
		this.ptype=0;
	}
	
	/**
	 * Instantiates a new config codec profiles.
	 *
	 * @param codecId the codec id
	 * @param codecUid the codec uid
	 * @param flag the flag
	 * @param codecs the codecs
	 * @param ptime the ptime
	 * @param ptype the ptype
	 */
	public ConfigCodecProfiles(
		long codecId, 
		String codecUid, 
		int flag, 
		String codecs, 
		int ptime, 
		int ptype		
	)
	{
		// The arguments follow the order in which the row mapper reads the columns: codecId,
		// codecUid, flag, codecs, ptime, ptype.
		this.codecId=codecId;
		this.codecUid=codecUid;
		this.flag=flag;
		this.codecs=codecs;
		this.ptime=ptime;
		this.ptype=ptype;
	}

	/**
	 * Gets the codec id.
	 *
	 * @return the codecId
	 */
	public long getCodecId() {
		return codecId;
	}
	
	/**
	 * Sets the codec id.
	 *
	 * @param codecId the codecId to set
	 */
	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}

	/**
	 * Gets the codec uid.
	 *
	 * @return the codecUid
	 */
	public String getCodecUid() {
		return codecUid;
	}
	
	/**
	 * Sets the codec uid.
	 *
	 * @param codecUid the codecUid to set
	 */
	public void setCodecUid(String codecUid) {
		this.codecUid = codecUid;
	}

	/**
	 * Gets the flag.
	 *
	 * @return the flag
	 */
	public int getFlag() {
		return flag;
	}
	
	/**
	 * Sets the flag.
	 *
	 * @param flag the flag to set
	 */
	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Gets the codecs.
	 *
	 * @return the codecs
	 */
	public String getCodecs() {
		return codecs;
	}
	
	/**
	 * Sets the codecs.
	 *
	 * @param codecs the codecs to set
	 */
	public void setCodecs(String codecs) {
		this.codecs = codecs;
	}

	/**
	 * Gets the ptime.
	 *
	 * @return the ptime
	 */
	public int getPtime() {
		return ptime;
	}
	
	/**
	 * Sets the ptime.
	 *
	 * @param ptime the ptime to set
	 */
	public void setPtime(int ptime) {
		this.ptime = ptime;
	}

	/**
	 * Gets the ptype.
	 *
	 * @return the ptype
	 */
	public int getPtype() {
		return ptype;
	}
	
	/**
	 * Sets the ptype.
	 *
	 * @param ptype the new ptype
	 */
	public void setPtype(int ptype) {
		this.ptype = ptype;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Each field is printed in its own brackets, e.g. "ConfigCodecProfiles
		// [codecId=3][codecUid=null][flag=0][codecs=null][ptime=0][ptype=0]". A null string prints
		// as null.
		return "ConfigCodecProfiles [codecId=" + codecId + "][codecUid=" + codecUid + "][flag=" + flag
				+ "][codecs=" + codecs + "][ptime=" + ptime + "][ptype=" + ptype + "]";
	}
}
