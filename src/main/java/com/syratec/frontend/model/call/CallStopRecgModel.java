/*
 * Stops speech recognition for a call. It looks up the call's dialog row and transfers the channel
 * to an inline dialplan that runs detect_speech with the stop argument, on the FreeSWITCH host
 * named by the row. A reply containing -ERR gives 500 and other replies give 200. No row or an
 * empty uuid gives 500 with the call id.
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
 * Stops speech recognition on the call's FreeSWITCH channel.
 * </pre>
 */
public class CallStopRecgModel {
	private String callid;
	private String eventId;
	
	FSManager fsm= new FSManager();
	
	static Logger log = LoggerFactory.getLogger(CallStopRecgModel.class);
	
	/**
	 * This is the only constructor, so callers must supply the call id and event id when creating
	 * the model.
	 */
	public CallStopRecgModel(String callid, String eventId) {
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

	public ViewInterface getView()  throws Exception {
		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopRecgModelCanNotFindCallId", "Cannot find the call id in call stopRecg api");
		}
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ( (callDialog !=null) && (! StringUtils.isEmpty(callDialog.getUuid())) ) {
			String uuid = callDialog.getUuid();
			log.debug("CallStopRecgModel getView() DB replied with uuid:" + uuid);
            // The channel briefly runs an inline dialplan holding just this application; for
            // example, uuid abc gives uuid_transfer abc detect_speech:stop inline.
            String cmd=String.format("uuid_transfer %s detect_speech:stop inline", uuid);
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // A blank or null reply is taken as success; only a reply containing -ERR yields 500.
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
				return new ResponseView(500,"StopRecg request failed","Error response from FS");
            }else{
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
            }
		}
		return new ResponseView(500,"Error getting the uuid for the callid",callid);
	}

}
