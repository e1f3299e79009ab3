/*
 * Builds a snapshot of one call from a StateDialog row for the frontend model layer. The
 * constructor copies plain fields, turns numeric state and direction codes into strings, and
 * resolves two related ids through singleton table lookups at construction time. Later setters can
 * overwrite most fields, but state and direction have none.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateConferenceMemberTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;

public class GetCallModel {
	private String bridgeCallId;
	private String callId;
	private String vccCallId;
	private String state;
	private String domainUid;
	private String direction;
	private String eventId;
	private String confId;
	private String recordInfo;

	public GetCallModel(final StateDialog call) {
		this.callId = call.getCallId();
		this.vccCallId = call.getVccCallId();
		// The bridged peer's call id is looked up only when a bridge uuid is present; for a null
		// or empty uuid, bridgeCallId stays null.
		if ((call.getBridgeUuid() != null) && (!call.getBridgeUuid().isEmpty())) {
			this.bridgeCallId = StateDialogTable.getInstance().getCallIdByUuid(call.getBridgeUuid());
		}
		// Only code 0 maps to "early"; any other value, such as 1 or 2, reads as "confirmed".
		this.state = (call.getState() == 0 ? "early" : "confirmed");
		// Code 0 means outbound; every other value is treated as inbound.
		this.direction = (call.getDirection() == 0 ? "outbound" : "inbound");
		this.domainUid = call.getDomainUid();
		this.eventId = call.getEventId();
		// Unlike the bridge lookup, this runs for every call, keyed by the call's own uuid.
		this.confId = StateConferenceMemberTable.getInstance().getConfUidByUuid(call.getUuid());
		this.recordInfo = call.getVccRecordInfo();
	}

	public void setCallId(final String call_id) {
		this.callId = call_id;
	}

	public String getCallId() {
		return callId;
	}

	public void setVccCallId(final String vccCallId) {
		this.vccCallId = vccCallId;
	}

	public String getVccCallId() {
		return vccCallId;
	}

	public String getBridgeCallId() {
		return bridgeCallId;
	}

	public void setBridgeCallId(final String bridgeCallId) {
		this.bridgeCallId = bridgeCallId;
	}

	public String getState() {
		return state;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public void setDomainUid(final String domainUid) {
		this.domainUid = domainUid;
	}

	public String getDirection() {
		return direction;
	}

	public void setEventId(final String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setConfId(final String confId) {
		this.confId = confId;
	}

	public String getConfId() {
		return confId;
	}

	public void setRecordInfo(final String recordInfo) {
		this.recordInfo = recordInfo;
	}

	public String getRecordInfo() {
		return recordInfo;
	}
}
