package com.syratec.frontend.db.tables;

/**
 * One member of a conference. id is the FreeSWITCH member id within the conference, the one used
 * in "conference <uid> kick <id>"; uuid is the member's channel uuid and callId its call id. The
 * rows are written by the media side.
 */
public class StateConferenceMember {

	private String conferenceUid;
	private int id;
	private String uuid;
	private String callId;

	public StateConferenceMember() {
		this.conferenceUid = null;
		this.id = 0;
		this.uuid = null;
		this.callId = null;
	}

	public void setConferenceUid(String conferenceUid) {
		this.conferenceUid = conferenceUid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	@Override
	public String toString() {
		return "StateConferenceMember [conferenceUid=" + conferenceUid + "][id=" + id + "][uuid=" + uuid
				+ "][callId=" + callId + "]";
	}
}
