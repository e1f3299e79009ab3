/*
 * Parks a call by resolving its call id to a uuid in the dialog state table. It then sends an
 * inline uuid_transfer to the park application on the dialog's server. The FS reply is mapped to a
 * 200 or a 500 view.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallParkModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String callId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(CallParkModel.class);

	public CallParkModel() {
		super();
	}
	
	public CallParkModel(String callId, String eventId) {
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
	
	public ViewInterface getView() throws ExceptionView {
		// Only a null call id is rejected; the event id is never consulted.
		if (callId == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallParkModelCanNotFindCallId",
					"Cannot find the call id in call park api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
		
		// A missing row or a null uuid returns 500, with the call id as the detail.
		if (callDialog == null || callDialog.getUuid() == null) {
			return new ResponseView(500, "Error getting the uuid  for the callid", callId);
		}

		String uuid = callDialog.getUuid();
		if (log.isDebugEnabled()) {
			log.debug("CallParkModel getView() DB  replied with uuid:" + uuid);
		}
		
		// For uuid "abc" this yields "uuid_transfer abc park inline", so park becomes the call's
		// inline dialplan.
		String cmd = "uuid_transfer " + uuid + " park inline";
		
		// A fresh FSManager is created on each call instead of being held as a field.
		FSManager fsm = new FSManager();
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		// A null or blank reply counts as success; only text containing "-ERR" fails.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
			return new ResponseView(500, "Park request failed","Error response from FS");
		}
		log.debug("CallParkModel returning 200OK");
		return new ResponseView(200, "Sent park request", "ESL request sent");
	}
}
