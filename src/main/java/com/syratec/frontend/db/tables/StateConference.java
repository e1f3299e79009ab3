package com.syratec.frontend.db.tables;

import com.syratec.frontend.manager.FEManager;

/**
 * One conference's state. domainId is the numeric ConfigDomain.domainId. The IPv4 address of the
 * FreeSWITCH holding the conference is kept as a packed int (0 until the media side sets it) and
 * turned back into text by getIpv4.
 */
public class StateConference {

	private long conferenceId;
	private String conferenceUid;
	private long domainId;
	/** Packed IPv4 address; 0 means not known. */
	private int ipv4;
	private String inboundUuid;
	private String region;
	private String eventId;
	private String vccRecordInfo;

	public StateConference() {
		this.conferenceId = 0;
		this.conferenceUid = null;
		this.domainId = 0;
		this.ipv4 = 0;
		this.inboundUuid = null;
		this.region = null;
		this.eventId = null;
		this.vccRecordInfo = null;
	}

	public void setConferenceId(long conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getConferenceUid() {
		return conferenceUid;
	}

	public void setConferenceUid(String conferenceUid) {
		this.conferenceUid = conferenceUid;
	}

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	/**
	 * Returns the text form, or null while the address is not known.
	 */
	public String getIpv4() {
		if (this.ipv4 == 0) {
			return null;
		}
		return FEManager.instance().ipToString(this.ipv4);
	}

	public void setIpv4(int ipv4) {
		this.ipv4 = ipv4;
	}

	public String getInboundUuid() {
		return inboundUuid;
	}

	public void setInboundUuid(String inboundUuid) {
		this.inboundUuid = inboundUuid;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getVccRecordInfo() {
		return vccRecordInfo;
	}

	public void setVccRecordInfo(String vccRecordInfo) {
		this.vccRecordInfo = vccRecordInfo;
	}

	@Override
	public String toString() {
		// ipv4 appears as the raw int.
		return "StateConference [conferenceId=" + conferenceId + "]"
				+ "[conferenceUid=" + conferenceUid + "]"
				+ "[domainId=" + domainId + "]"
				+ "[ipv4=" + ipv4 + "]"
				+ "[inboundUuid=" + inboundUuid + "]"
				+ "[region=" + region + "]"
				+ "[eventId=" + eventId + "]"
				+ "[vccRecordInfo=" + vccRecordInfo + "]";
	}
}
