/*
 * Moves a call's channel into the detect_speech start-input-timers step. getView resolves callid
 * to its dialog row and builds an inline uuid_transfer for the stored uuid. A fresh FSManager
 * sends it to the dialog's IPv4, and the answer is 500 on an "-ERR" reply or a missing row or
 * uuid, 200 otherwise.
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

public class CallStartInputTimersModel {

	private String callid;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(CallStartInputTimersModel.class);

	public CallStartInputTimersModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public String getCallid() {
		return callid;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	public ViewInterface getView() throws Exception {
		// A null callid is reported to FEManager as a 404 before the lookup.
		if(this.callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartInputTimersModelCanNotFindCallId", "Cannot find the call id in call startInputTimers api");	
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
		// Only a null uuid reaches the 500 branch; an empty uuid string still gets a command
		// built.
		if (callDialog != null && callDialog.getUuid() != null) {
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) {
                log.debug("CallStartInputTimersModel getView() DB replied with uuid:" + uuid);
            }

            FSManager fsm = new FSManager();
            // Example: uuid "u1" gives "uuid_transfer u1 detect_speech:start-input-timers inline",
            // so the inline dialplan runs that single application on the channel.
            String cmd = String.format("uuid_transfer %s detect_speech:start-input-timers inline", uuid);
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // A blank reply counts as success; only "-ERR" in the reply gives a 500.
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
            	return new ResponseView(500, "StartInputTimers request failed", "Error response from FS");
            } else {
            	return new ResponseView(200, "Sent ESL request", "ESL request sent");
            }
		
		} else {
        	return new ResponseView(500, "Error getting the uuid  for the callid", this.callid);
		}
	}
}
