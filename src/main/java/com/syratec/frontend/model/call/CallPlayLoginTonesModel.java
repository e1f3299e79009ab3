/*
 * Plays a short tone sequence to the A leg of a call whose uuid is found in the dialog state table
 * by call id. The broadcast is tagged with the request's event id and the API name. It is sent
 * through FSManager to the dialog's server, and the reply becomes a 200 or a 500 view.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPlayLoginTonesModel {
	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallPlayLoginTonesModel.class);

	public CallPlayLoginTonesModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public String getCallid() {
		return this.callid;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}
	
	public ViewInterface getView() throws Exception {
		
		// Both null and empty call ids are rejected.
		if (callid == null || callid.isEmpty()) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayLoginTonesModelCanNotFindCallId",
					"Cannot find the call id in call play login tones api");
		}
		
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		
		if (null != callDialog && !org.apache.commons.lang3.StringUtils.isEmpty(callDialog.getUuid())) {
			String uuid = callDialog.getUuid();
			log.debug("CallPlayLoginTones getView() DB  replied with uuid:" + uuid);
			
			// The event_id and backend_api values are appended after the tone stream, separated by
			// "|", and "aleg" limits playback to the A leg. A null eventId is concatenated as the
			// text "null".
			String cmd = "uuid_broadcast " + uuid + " tone_stream://v=0;%(200,0,500,0);%(200,0,750,0);%(200,0,1000,0);|event_id="
			+ eventId + "|backend_api=playLoginTones aleg";
			String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			// Only a reply containing "-ERR" fails; null or blank replies return 200.
			if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
				return new ResponseView(500, "PlayLoginTones request failed", "Error response from FS");
			}
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		}
		// Reached when the row is missing or its uuid is empty.
		return new ResponseView(500, "Error getting the uuid for the callid",callid);
	}
}
