/*
 * Holds a conference's id, event id, record info and member list as a mutable holder. The
 * constructor takes the members second, before the event id, and the list is kept by reference, so
 * later changes the caller makes to it show through getMembers.
 */
package com.syratec.frontend.model.conference;

import java.util.List;

public class GetConferenceModel {
	private String confId;
	private String eventId;
	private String recordInfo;
	List<String> members;

	public GetConferenceModel(String confId, List<String> members ,String eventId, String recordInfo){
		this.confId = confId;
		this.eventId = eventId;

		this.members = members;
		this.recordInfo = recordInfo;
	}

	public void setMembers( List<String> members){
		this.members = members;
	}
	public List<String> getMembers(){
		return this.members;
	}

	public void setEventId(String eventId){
		this.eventId = eventId;
	}
	public String getEventId(){
		return this.eventId;
	}
	public void setConfId(String confId){
		this.confId = confId;
	}
	public String getConfId(){
		return this.confId;
	}

	public void setRecordInfo(String recordInfo){
		this.recordInfo = recordInfo;
	}
	public String getRecordInfo(){
		return this.recordInfo;
	}
}
