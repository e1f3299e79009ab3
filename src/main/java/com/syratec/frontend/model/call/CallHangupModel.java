/*
 * Hangs up a call by resolving its call id to a uuid through the dialog state table, then building
 * a uuid_kill command with an optional hangup cause. The command is sent with FSManager to the
 * server in the dialog's ipv4. The FS reply decides between a 200 and a 500 view.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHangupModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String callId;
	private String eventId;
	FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallHangupModel.class);

	public CallHangupModel() {
		super();
	}

	public CallHangupModel(String callId, String eventId) {
		this.callId = callId;
		this.eventId = eventId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getCallId() {
		return this.callId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}

	public ViewInterface getView(Map<String, String> data) throws Exception {
		// Only null is rejected, so an empty call id goes on to the lookup. The event id is not
		// checked.
		if (callId == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallHangupModelCanNotFindCallId",
					"Cannot find the call id in call hangup api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
		// A missing row or an empty uuid returns 500 with the call id as the detail.
		if (callDialog == null || org.apache.commons.lang3.StringUtils.isEmpty(callDialog.getUuid())) {
			return new ResponseView(500, "Error getting the uuid for the callid", callId);
		}

		String uuid = callDialog.getUuid();
		if (log.isDebugEnabled()) {
			log.debug("CallHangupModel getView() DB  replied with uuid:" + uuid);
		}

		String cmd = "uuid_kill " + uuid;

		// The cause is matched case-insensitively: "busy" gives "uuid_kill <uuid> USER_BUSY",
		// while UNALLOCATED_NUMBER and NUMBER_CHANGED pass through unchanged. Any other cause
		// leaves a plain uuid_kill.
		if (data != null && !StringUtils.isEmpty(data.get("cause"))) {
			log.debug("CallHangupModel Cause:" + data.get("cause"));
			if (data.get("cause").equalsIgnoreCase("BUSY")) {
				cmd = cmd + " USER_BUSY";
			} else if (data.get("cause").equalsIgnoreCase("UNALLOCATED_NUMBER")) {
				cmd = cmd + " UNALLOCATED_NUMBER";
			} else if (data.get("cause").equalsIgnoreCase("NUMBER_CHANGED")) {
				cmd = cmd + " NUMBER_CHANGED";
			}
		}
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		// Only a reply containing "-ERR" is treated as failure; null or blank replies return 200.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
			return new ResponseView(500, "Hangup request failed", "Error response from FS");
		}
		log.debug("CallHangupModel returning 200OK");
		return new ResponseView(200, "Sent disconnect request", "ESL request sent");
	}

}
