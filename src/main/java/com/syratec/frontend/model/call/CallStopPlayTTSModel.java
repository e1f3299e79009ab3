/*
 * Handles a stop-TTS request for one call. After validating the call id and event id, it finds the
 * call's dialog row, stores the event id on the channel as current_eventid, and then sends
 * uuid_break to interrupt what the channel is playing. Both commands go to the FreeSWITCH host in
 * the row's ipv4 field. Only the uuid_break reply decides the result: 500 if it contains -ERR,
 * otherwise 200.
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

/** 
 * <pre>
 * Stops TTS playback on the call's FreeSWITCH channel.
 * </pre>
 */
public class CallStopPlayTTSModel {
	private String callid;
	private String eventId;
	private FSManager fsm= new FSManager();

	static Logger log = LoggerFactory.getLogger(CallStopPlayTTSModel.class);

	public CallStopPlayTTSModel() {

	}

	public CallStopPlayTTSModel(String callid, String eventId) {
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
		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayTTSModelCanNotFindCallId", "Cannot find the call id in call stop play tts api");
		}
		// The event id is pasted into an ESL command line, so a CR or LF would end the command
		// early. StringUtils treats a null event id as containing neither, so null passes this
		// check.
		if (StringUtils.containsAny(eventId, '\r', '\n')) {
			log.warn("invalid eventId");
			FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStopPlayTTSModelInvalidEventId", "Invalid event id in call stop play tts api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ( (callDialog !=null) && (callDialog.getUuid() != null) ) {
			// This setvar is sent before the break and its reply is ignored, so a failed setvar
			// still yields 200 when the break succeeds.
			String cmd = "uuid_setvar " + callDialog.getUuid() + " current_eventid " + eventId;
			fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			String uuid = callDialog.getUuid();
			log.debug("CallStopPlayTTSModel getView() DB  replied with uuid:" + uuid);

			// break the channel's current playback to stop the tts.
			cmd = "uuid_break " + uuid;
			log.debug("CallStopPlayTTSModel ESL request: [" + cmd + "] ");
			String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
				return new ResponseView(500,"StopPlayTTS request failed","Error response from FS");
			}else {
				return new ResponseView(200, "Sent ESL request", "ESL request sent");
			}
		}
		return new ResponseView(500,"Error getting the uuid for the callid",callid);
	}

}
