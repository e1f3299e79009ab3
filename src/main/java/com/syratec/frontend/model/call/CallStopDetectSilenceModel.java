/*
 * Turns off silence detection on a call by setting two channel variables. getView requires callid
 * and eventId, finds the call's uuid in the dialog table, and sends one uuid_setvar_multi to the
 * dialog's IPv4.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStopDetectSilenceModel {

	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();

	static Logger log = LoggerFactory.getLogger(CallStopDetectSilenceModel.class);

	public CallStopDetectSilenceModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public ResponseView getView() throws ExceptionView {
		// Both flags stay false, so the command always clears them; String.format renders each as
		// "false".
		boolean detect_silence_active=false;
		boolean continous_detect = false;
		if(this.callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopDetectSilenceModelCanNotFindCallId", "Cannot find the call id in call stopDetectSilence api");	
		}

		// eventId is checked only for null; it is not placed in the command.
		if(this.eventId == null){
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopDetectSilenceModelCanNotFindEventId", "Cannot find the event id in call stopDetectSilence api");	
		}
	

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
		if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
			String uuid = callDialog.getUuid();
			log.debug("CallDetectSilenceModel getView() DB replied with uuid:" + uuid);
			// Example: uuid "u1" gives "uuid_setvar_multi u1
			// detect_silence_active=false;continous_detection=false".
			String cmd = String.format("uuid_setvar_multi %s detect_silence_active=%s;continous_detection=%s", uuid, detect_silence_active,continous_detect);
			log.debug("dp getView() :" + cmd);
			// The reply is not read, so any dialog with a non-empty uuid gets 200.
			fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else {
			return new ResponseView(500, "Error getting the uuid for the callid", this.callid);
		}
	}
}
