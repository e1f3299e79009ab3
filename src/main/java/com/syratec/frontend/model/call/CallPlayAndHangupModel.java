/*
 * Plays a file on a call and then hangs the call up. Both commands go through FSManager to the
 * server in the dialog's ipv4. A fixed ten-second wait between them blocks the calling thread.
 * Only the reply to the hangup decides the returned status.
 */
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

public class CallPlayAndHangupModel {
	private String callid;
	static Logger log = LoggerFactory.getLogger(CallPlayAndHangupModel.class);

	public CallPlayAndHangupModel() {
		super();
	}

	public CallPlayAndHangupModel(String callid) {
		this.callid = callid;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public String getCallid() {
		return this.callid;
	}

	public ViewInterface getView(Map<String, String> data) throws Exception {
		// Only null is rejected here.
		if (callid == null) {
			log.warn("Cannot find callid in play model");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndHangupModelCanNotFindCallId",
					"Cannot find the call id in call CallPlayAndHangup  api");
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);

		// The call lookup runs before the playFile checks, so an unknown call returns 500 even
		// when no file is given.
		if (callDialog == null || callDialog.getUuid() == null) {
			return new ResponseView(500, "Error getting the uuid  for the callid", callid);
		}
		
		String uuid = callDialog.getUuid();
		if (log.isDebugEnabled()) {
			log.debug("CallPlayAndHangupModel getView() DB  replied with uuid:" + uuid);
		}

		// playFile must be present and non-empty; this reads data directly, so data must be
		// non-null.
		if (data.get("playFile") == null || data.get("playFile").isEmpty()) {
			log.warn("Cannot find file to play in play model");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndHangupModelCanNotFindFile",
					"Cannot find the playFile in  CallPlayAndHangup  api");
		}

		// Any whitespace is rejected, which keeps the file a single token in the space-separated
		// command.
		if (StringUtils.containsWhitespace(data.get("playFile"))) {
			log.warn("Invalid file to play in play model");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndHangupModelInvalidFile",
					"Invalid playFile in  CallPlayAndHangup  api");
		}

		// For uuid "abc" and file "/tmp/x.wav" this gives "uuid_broadcast abc
		// playback::/tmp/x.wav". Its reply is not checked.
		String cmd = "uuid_broadcast " + uuid + " playback::" + data.get("playFile");
		FSManager fsm = new FSManager();
		fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);

		//Sleep for ten seconds then hangup
		FEManager.instance().threadSleep(10000L);

		// The kill is sent after the wait whatever the file's length, so a longer file is cut off
		// and a shorter one is followed by silence.
		cmd = "uuid_kill " + uuid;
		String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
		// A null or blank reply counts as success.
		if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
			return new ResponseView(500, "PlayandHangup request failed", "Error response from FS");
		}
		
		return new ResponseView(200, "Sent ESL request", "ESL request sent");
	}
}
