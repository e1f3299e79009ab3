/*
 * Answers a call on the switch for an API request. getView validates callId and vccUrl, then loads
 * the dialog row for its uuid and switch ipv4. For a call with a provider id it works out a
 * post-answer delay. It records any vccCallID, sleeps the configured pre-answer delay, and sends
 * uuid_break, then the optional vcc_url assignment, then uuid_answer, each as a separate
 * runFSThread call. Only the uuid_answer reply is checked. On success it sleeps the post-answer
 * delay before returning 200, so the caller waits for both delays.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigSipProviders;
import com.syratec.frontend.db.tables.ConfigSipProvidersTable;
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

public class CallAnswerModel {
	
	private String callId;
	private String eventId;
	
	private FSManager fsm = new FSManager();
	static Logger log = LoggerFactory.getLogger(CallAnswerModel.class);

	public CallAnswerModel() {
		super();
	}
	public CallAnswerModel(String callId,String eventId) {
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
		
		// Stays 0 when the dialog has provider id 0, in which case no post-answer sleep takes
		// place.
		Long delay = 0L;
		StateDialog callDialog = null;
		
		
		if (callId == null) {
			FEManager.instance().throwExceptionModel(Level.WARN, 
					404, 
					"CallAnswerModelCanNotFindCallId",
					"Cannot find the call id in call answer api");
		}
		// Present but invalid vccUrl values are rejected with 400; an empty one passes here and is
		// skipped when commands are built.
		if ((data != null) && (data.get("vccUrl") != null) && !isValidVarValue(data.get("vccUrl"))) {
			FEManager.instance().throwExceptionModel(Level.WARN, 
					400, 
					"CallAnswerModelInvalidVccUrl",
					"Invalid vccUrl in call answer api");
		}
		
		callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
		// A missing row or empty uuid returns 500 with callId as the detail, before any delay or
		// command.
		if ((callDialog != null) && (callDialog.getUuid() != null) && (!callDialog.getUuid().isEmpty())) {
			
			if(callDialog.getProviderId()  != 0)
			{
				// Providers are keyed by the string form of the id, for example id 7 is looked up
				// as "7".
				ConfigSipProviders provider = ConfigSipProvidersTable.instance().get(Long.toString(callDialog.getProviderId()));
			
				if ( provider != null) {
					// An unknown provider leaves delay at 0, so the ConfManager value below is
					// used instead.
					delay = provider.getInboundDelay();
				}
				
				// A provider without its own inbound delay takes the ConfManager post-answer delay.
				// Either is capped at 100000. For example, 250000 becomes 100000.
				if (delay == 0) {
					delay = ConfManager.instance().getPostAnswerDelay();
				}
				// cap the post answer delay
				if (delay >= 100000 ) {
					delay = 100000L;
				}
				
			}
									
			String uuid = callDialog.getUuid();
			if(log.isDebugEnabled()) log.debug("CallAnswerModel getView() DB  replied with uuid:" + uuid);

			if((data != null) && (data.get("vccCallID") != null) && (!data.get("vccCallID").isEmpty())) {
				StateDialogTable.getInstance().updateVccCallID(uuid, data.get("vccCallID"));
			}
			
			String ret;
			String cmd = null;
			
			
			// The pre-answer sleep applies to every call, whether or not it has a provider.
			FEManager.instance().threadSleep(ConfManager.instance().getPreAnswerDelay());
			
			// Interrupts what the channel is doing before answering; its reply is not checked.
			cmd = "uuid_break " + uuid + " all";
			fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			
			if((data != null) && (data.get("vccUrl") != null) && (!data.get("vccUrl").isEmpty())) {
				cmd = "uuid_setvar_multi " + uuid + " vcc_url=" + data.get("vccUrl");
				// The reply of the vcc_url assignment is ignored, so a failure here does not stop
				// the answer.
				fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			}
													
			cmd = "uuid_answer " + uuid;
			ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			// A non-blank reply containing "-ERR" returns 500 at once and skips the post-answer
			// sleep.
			if( StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
				return new ResponseView(500, "Answer request failed", "Error response from FS");
			}
			
			
			
					
			FEManager.instance().threadSleep(delay);
		} else {
			return new ResponseView(500, "Error getting the dialog details for the callid:", callId);
			
		}
		log.debug("CallAnswerModel returning 200OK");
		return new ResponseView(200, "Sent answer request", "ESL request sent");
	}
	
	/**
	 * Rejects ';', CR and LF because the value is concatenated into a uuid_setvar_multi command
	 * string, where they would split it into extra assignments or lines.
	 */
	private static boolean isValidVarValue(String value) {
		return value.indexOf(';') < 0 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0;
	}
	
}
