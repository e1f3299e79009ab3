/*
 * Sends a uuid_fileman pause command for the uuid that the dialog state table holds for a call id,
 * to that dialog's server. The FS reply is mapped to a 200 or a 500 view.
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

public class CallPausePlayModel {
	private String callid;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(CallPausePlayModel.class);

	public CallPausePlayModel() {
		super();
	}

	public CallPausePlayModel(String callid, String eventId) {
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

	public ViewInterface getView(Map<String, String> data) throws Exception {
		// Only a null call id is rejected, after a warning is logged.
		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPausePlayModelCanNotFindCallId",
					"Cannot find the call id in call pause play api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

		// A missing row or a null uuid yields 500, with the call id as the detail.
		if (callDialog == null || callDialog.getUuid() == null) {
			return new ResponseView(500, "Error getting the uuid  for the callid", callid);
		}

		String uuid = callDialog.getUuid();
		if (log.isDebugEnabled()) {
			log.debug("CallPausePlayModel getView() DB  replied with uuid:" + uuid);
		}

		// For uuid "abc" this is "uuid_fileman abc pause", which acts on the file currently
		// playing on that channel.
		String cmd = "uuid_fileman " + uuid + " pause";
		if (log.isDebugEnabled()) {
			log.info("CallPausePlayModel ESL request: [" + cmd + "] ");
		}
		FSManager fsm = new FSManager();
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		// Only a reply containing "-ERR" fails; null or blank replies return 200.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
			return new ResponseView(500, "Pause request failed", "Error response from FS");
		}
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
