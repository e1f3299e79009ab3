/*
 * Handles a stop-play request for one call. It first checks the call id and the file param, then
 * rewrites recording paths to the remote NAS prefix. It then looks up the call's dialog row by
 * call id and sends a uuid_fileman stop command over ESL to the FreeSWITCH host stored in that
 * row. A reply containing -ERR gives 500, and any other reply, including a blank one, gives 200. A
 * missing row or uuid gives 500 with the call id.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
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
 * Stops file playback on the call's FreeSWITCH channel.
 * </pre>
 */
public class CallStopPlayModel {
	private String callid;
	private String eventId;
	/**
	 * Each model instance keeps its own FSManager, which getView uses to send the ESL command.
	 */
	private FSManager fsm= new FSManager();
	
	static Logger log = LoggerFactory.getLogger(CallStopPlayModel.class);
	
	public CallStopPlayModel() {
		
	}
	
	public CallStopPlayModel(String callid, String eventId) {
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
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayModelCanNotFindCallId", "Cannot find the call id in call stop play api");
		}
		if ((data.get("file")== null) || data.get("file").isEmpty()) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopPlayModelCanNotFindFile", "Cannot find the file in call stop play api");
		}
		log.info("FILENAME:"+data.get("file"));
		// map recording paths from the local NAS prefix to the remote one
		if (data.get("file").contains("/user/recording")) {
			String lprefix=ConfManager.instance().getNasLocalPrefix();
			String rprefix=ConfManager.instance().getNasRemotePrefix();
			String fname="";
			// With no local prefix the remote prefix is simply prepended: remote /mnt/nas and file
			// /user/recording/a.wav give /mnt/nas//user/recording/a.wav.
			if(lprefix.isEmpty()){
				
				fname = rprefix+"/"+data.get("file");
			}
			else{
			   // replaceFirst reads the local prefix as a regular expression and swaps only its
			   // first match, so regex characters in the configured prefix change what matches.
			   fname = data.get("file").replaceFirst(lprefix, rprefix);
			}
	        data.put("file",fname); 
	        log.info("Changed FILENAME:"+data.get("file"));
		}
		
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if ( (callDialog !=null) && (callDialog.getUuid() != null) ) {
			String uuid = callDialog.getUuid();
			log.debug("CallStopPlayModel getView() DB  replied with uuid:" + uuid);
			// The command targets the channel by the uuid from the dialog row, not by the call id
			// the client sent.
			String cmd = "uuid_fileman "+ uuid + " stop";
			log.debug("CallStopPlayModel ESL request: [" + cmd + "] ");
			String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			// A null or blank reply counts as success; only a reply containing -ERR is reported as
			// a failure.
			if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
				return new ResponseView(500,"StopPlay request failed","Error response from FS");
			}else {
				return new ResponseView(200, "Sent ESL request", "ESL request sent");
			}
		}
		return new ResponseView(500,"Error getting the uuid for the callid",callid);
	}

}
