/*
 * Hangs up the AI leg that is bridged to a customer call. It resolves the customer call's dialog
 * by call id, builds the AI leg's vcc call id from provider, project name and event id, and finds
 * the AI dialog by the customer uuid plus that id. It then sends uuid_kill for the AI uuid, with
 * an optional cause, to the AI dialog's own server. A reply containing "-ERR" becomes a 500 view.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHangupAIModel {

	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallHangupAIModel.class);

	public CallHangupAIModel() {
		super();
	}

	public CallHangupAIModel(String callid, String eventId) {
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

	public ViewInterface getView(Map<String, Object> data) throws Exception {
		// Null and empty strings are both rejected here, and both ids are required.
		if (StringUtils.isEmpty(callid) || StringUtils.isEmpty(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallHangupAIModel",
					"Cannot find the callid  or eventid in CallHangupAIModel api");
		}

		// The body must be non-null and hold non-empty strings for all three keys; the String
		// casts throw ClassCastException on any other value type.
		if (data==null || StringUtils.isEmpty((String) data.get("moduleName")) || StringUtils.isEmpty((String) data.get("projectName"))
				|| StringUtils.isEmpty((String) data.get("provider"))) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallHangupAIModel",
					"Cannot find moduleName or projectName or provider parameters");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		// An ipv4 is required as well as the uuid; the uuid is the bridge key for the AI lookup
		// below.
		if (callDialog == null || org.apache.commons.lang3.StringUtils.isEmpty(callDialog.getUuid())|| callDialog.getIpv4()==null) {
			return new ResponseView(500, "Error getting the dialog details for the callid:", callid);
		}

		// For example, provider "p1", projectName "proj" and eventId "e7" give
		// "FS_TO_AI_p1_proj_e7".
		String vccCallId = "FS_TO_AI_" + data.get("provider") + "_" + data.get("projectName") + "_" + eventId;
		StateDialog aiDialog = StateDialogTable.getInstance().getRowByBridgeUuidAndVccCallId(callDialog.getUuid(),vccCallId);
		if (aiDialog == null || org.apache.commons.lang3.StringUtils.isEmpty(aiDialog.getUuid()) || aiDialog.getIpv4() == null) {
			return new ResponseView(500, "Error getting the dialog details for the AI call:", vccCallId);
		}

		String cmd = "uuid_kill " + aiDialog.getUuid();
		// The cause is matched case-insensitively: BUSY maps to USER_BUSY and UNALLOCATED_NUMBER
		// passes through unchanged. Any other cause sends a plain uuid_kill.
		if (null != data && !StringUtils.isEmpty((String) data.get("cause"))) {
			if (data.get("cause").toString().equalsIgnoreCase("BUSY")) {
				cmd = cmd + " USER_BUSY";
			} else if (data.get("cause").toString().equalsIgnoreCase("UNALLOCATED_NUMBER")) {
				cmd = cmd + " UNALLOCATED_NUMBER";
			}
		}
		// The command goes to the AI dialog's ipv4, not to the customer call's.
		String ret = fsm.runFSThread(cmd, aiDialog.getIpv4(), null, false);
		// A null or blank reply counts as success.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
			return new ResponseView(500, "HangupAI request failed", "Error response from FS");
		}
		log.debug("CallHangupModel returning 200OK");
		return new ResponseView(200, "Sent disconnect request", "ESL request sent");
	}

}
