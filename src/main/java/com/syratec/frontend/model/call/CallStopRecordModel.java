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

/** 
 * <pre>
 * Stops recording the given file on the call's FreeSWITCH channel.
 * </pre>
 */
public class CallStopRecordModel {
	private String callid;
	private String eventId;
	
	FSManager fsm= new FSManager();
	
	public CallStopRecordModel() {
		
	}
	
	static Logger log = LoggerFactory.getLogger(CallStopRecordModel.class);
	
	public CallStopRecordModel(String callid, String eventId) {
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
	
	public ViewInterface getView( Map <String,String> data ) throws Exception {
		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopRecordModelCanNotFindCallId", "Cannot find the call id in call stopRecord api");
		}
		
		if((data.get("file")== null) || data.get("file").isEmpty()) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopRecordModelCanNotFindFile", "Cannot find the file param in stopRecord api");
		}
		
		// The file name becomes the last token of the ESL command, so a line break in it would
		// split the command in two.
		if (StringUtils.containsAny(data.get("file"), '\r', '\n')) {
			FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStopRecordModelInvalidFile", "Invalid file param in stopRecord api");
		}
		
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ((callDialog !=null) && (callDialog.getUuid() != null)) {
			String uuid = callDialog.getUuid();
			log.debug("CallStopRecordModel getView() DB  replied with uuid:" + uuid);
			// The file is passed through unchanged and names which recording to stop; for example,
			// uuid abc and file /tmp/r.wav give uuid_record abc stop /tmp/r.wav.
			String cmd = "uuid_record "+ uuid + " stop "+data.get("file");
			String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			// An empty or null reply falls to the 200 branch; only a reply containing -ERR is
			// reported as a failure.
			if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
				return new ResponseView(500,"StopRecord request failed","Error response from FS");
			} else {
				return new ResponseView(200, "Sent ESL request", "ESL request sent");
			}
		}
		return new ResponseView(500,"Error getting the uuid for the callid",callid);
	}
}
