/*
 * Accepts a call on the switch for an API request. getView validates callId and the optional
 * vccUrl, then loads the dialog row for callId to get its channel uuid and switch ipv4. It stores
 * any vccCallID and checks the channel with checkChannelStatus. It then sends the optional vcc_url
 * assignment through runFSThreadMultiLine and sets the call state to 1 only when the reply has no
 * "-ERR".
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallAcceptModel {
	
	private String callId;
	private String eventId;
	
	private FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallAcceptModel.class);

	public CallAcceptModel() {
		super();
	}
	public CallAcceptModel(String callId,String eventId) {
		super();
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
	
	
	/*
	 * @param data
	 * @return views
	 */
	public ViewInterface getView(Map<String, String> data) throws Exception {
		StateDialog callDialog = null;
		if (callId == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 
					404, 
					"CallAcceptModelCanNotFindCallId",
					"Cannot find the call id in call answer api");
		}
		// The check runs whenever vccUrl is present, including when it is empty, so "a;b" is
		// rejected with 400 while "" passes and is skipped later.
		if ((data != null) && (data.get("vccUrl") != null) && !isValidVarValue(data.get("vccUrl"))) {
			FEManager.instance().throwExceptionModel(Level.WARN, 
					400, 
					"CallAcceptModelInvalidVccUrl",
					"Invalid vccUrl in call accept api");
		}
	

		callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
		// Every later command addresses the channel by uuid, so a missing row or an empty uuid
		// ends with 500 and callId as the detail.
		if ((callDialog != null) && (callDialog.getUuid() != null) && (!callDialog.getUuid().isEmpty())) {
			String uuid = callDialog.getUuid();
			if(log.isDebugEnabled()) log.debug("CallAcceptModel getView() DB  replied with uuid:" + uuid);

			// The vccCallID is written before any command is sent, so it stays recorded even if
			// the switch later replies with an error.
			if((data != null) && (data.get("vccCallID") != null) && (!data.get("vccCallID").isEmpty())) {
				StateDialogTable.getInstance().updateVccCallID(uuid, data.get("vccCallID"));
			}
			
			List<String> cmdList =  new  ArrayList<String>();
			String ret;
			String cmd = null;
			
			// The result of this check is not used; it runs before the command batch for the
			// dialog's switch.
			fsm.checkChannelStatus(uuid, "park",null, callDialog.getIpv4(), true);
			
			// An empty vccUrl is skipped. In that case cmdList is empty but is still passed to
			// runFSThreadMultiLine.
			if((data != null) && (data.get("vccUrl") != null) && (!data.get("vccUrl").isEmpty())) {
				cmd = "uuid_setvar_multi " + uuid + " vcc_url=" + data.get("vccUrl");
				cmdList.add(cmd);
			}
			
			ret = fsm.runFSThreadMultiLine(cmdList, callDialog.getIpv4() , null);
			// Only a non-blank reply containing "-ERR" counts as failure; a null or blank reply is
			// treated as success.
			if( StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
				return new ResponseView(500, "Accept request failed", "Error response from FS");
			}
			
			// State 1 is written only after the reply check passes, so a failed accept leaves the
			// stored state unchanged.
			StateDialogTable.getInstance().updateCallState(uuid, 1);
		} else { 
			return new ResponseView(500, "Error getting the uuid for the callid", callId);
		}
		log.debug("CallAcceptModel returning 200OK");
		return new ResponseView(200, "Sent accept request", "ESL request sent");
	}
	
	/**
	 * Rejects ';', CR and LF because the value is concatenated into a uuid_setvar_multi command
	 * string, where they would split it into extra assignments or lines.
	 */
	private static boolean isValidVarValue(String value) {
		return value.indexOf(';') < 0 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0;
	}
	
}
