/*
 * Runs a caller-supplied set-variable command against one call's channel. getView finds the dialog
 * row for callId, accepts the "cmd" entry only if isValidSetVarCommand matches it to that row's
 * uuid, and sends it through FSManager to the dialog's IPv4. The reply becomes a ResponseView: 500
 * on "-ERR" or when no uuid is stored, 200 otherwise.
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSetVariablesModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String callId;
    /**
     * One FSManager per model instance sends every command this model issues.
     */
    FSManager fsm = new FSManager();

    static Logger log = LoggerFactory.getLogger(CallSetVariablesModel.class);
    public CallSetVariablesModel() {

    }

    public CallSetVariablesModel(String callId) {
        this.callId = callId;
    }

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getCallId() {
		return callId;
	}

	 public ViewInterface getView(Map<String, String> data) throws ExceptionView {
	       
	        // A null callId is reported to FEManager as a 404 before the table lookup runs.
	        if(this.callId == null) {
	        	FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallSetVariablesModelCanNotFindCallId", "Cannot find the call id in call set variables api");	
	        }
	        // Get details for the callid from DB
		    StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
	        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
	        	// Run the caller's command when it sets variables of this call's channel alone
	        	String cmd = data.get("cmd");
	        	// A missing command, or one for another channel, is reported as a 400 instead of
	        	// being sent.
	        	if (!isValidSetVarCommand(cmd, callDialog.getUuid())) {
	        		FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallSetVariablesModelInvalidCmd", "The cmd param must be a uuid_setvar or uuid_setvar_multi of the call in call set variables api");
	        	}
	            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);	           
	            // A blank reply counts as success; only a reply containing "-ERR" turns into a
	            // 500.
	            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
	            	return new ResponseView(500, "CallSetVariables request failed", "Error response from FS");
	            }
	            log.debug("CallSetVariablesModel returning 200OK");
	            return new ResponseView(200, "Sent set variables request", "ESL request sent");
	        	
	        } else {
	        	return new ResponseView(500, "Error getting the uuid for the callid", callId);
	        }	       
	 }

	/**
	 * Only a uuid_setvar or uuid_setvar_multi of the call's own channel, on one line, is run.
	 */
	private static boolean isValidSetVarCommand(String cmd, String uuid) {
		// The space after the uuid blocks prefix matches on a longer uuid: with uuid "ab",
		// "uuid_setvar ab x 1" passes but "uuid_setvar abc x 1" fails. Any CR or LF rejects the
		// command, so it stays one line.
		return cmd != null && (cmd.startsWith("uuid_setvar " + uuid + " ") || cmd.startsWith("uuid_setvar_multi " + uuid + " "))
				&& !StringUtils.containsAny(cmd, '\r', '\n');
	}
}
