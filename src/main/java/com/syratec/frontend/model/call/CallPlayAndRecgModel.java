/*
 * Starts a prompt together with speech recognition on a call. It first type-checks the body
 * fields, then requires a call id, recognition params accepted by ASRValidation, and either ssml
 * or a file. The ASR dialplan and the play dialplan built by FSManager are joined and sent as an
 * inline uuid_transfer over sendXmlRpc to the dialog's server. A call with no uuid in the dialog
 * state table gets a 500 view.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.ASRValidation;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPlayAndRecgModel {
	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();

	static Logger log = LoggerFactory.getLogger(CallPlayAndRecgModel.class.getName());

	public CallPlayAndRecgModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	/**
	 * data is read without a null check, so a non-null map is a precondition.
	 */
	public ViewInterface getView(Map<String, Object> data) throws ExceptionView {
		// validate data
		if (null != data.get("headers") && !(data.get("headers") instanceof Map)) {
			log.warn("can't parse headers");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseHeaders",
					"Cannot parse headers in call startRecg api");
		}
		if (null != data.get("recgParams") && !(data.get("recgParams") instanceof List)) {
			log.warn("can't parse recgParams");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseRecgParams",
					"Cannot parse recgParams in call startRecg api");
		}
		if (null != data.get("playEventId") && !(data.get("playEventId") instanceof String)) {
			log.warn("can't parse playEventId");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParsePlayEventId",
					"Cannot parse playEventId in call startRecg api");
		}
		if (null != data.get("ssml") && !(data.get("ssml") instanceof String)) {
			log.warn("can't parse ssml");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseSSML",
					"Cannot parse ssml in call startRecg api");
		}
		if (null != data.get("file") && !(data.get("file") instanceof String)) {
			log.warn("can't parse file");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartRecgModelCanNotParseFile",
					"Cannot parse file in call startRecg api");
		}

		// The checks above confirm only the top-level Map, List and String types. Element types
		// inside headers and recgParams are never checked, so a mismatch surfaces only where
		// entries are read.
		@SuppressWarnings("unchecked")
		Map<String, String> headers = (Map<String, String>) data.get("headers");
		@SuppressWarnings("unchecked")
		List<Map<String, String>> recgParams = (List<Map<String, String>>) data.get("recgParams");
		String playEventId = (String) data.get("playEventId");
		String ssml = (String) data.get("ssml");
		String file = (String) data.get("file");

		// The call id is checked after the body types, so a malformed body is reported first.
		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndRecgModelCanNotFindCallId",
					"Cannot find the call id in call playAndRecg api");
		}
		// Validity of the recognition params is delegated to ASRValidation; a false result goes
		// through the 404 path.
		if (!ASRValidation.validateRecgParams(recgParams)) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndRecgModelCanNotFindParams",
					"Insufficient params in call playAndRecg api");
		}
		// either need an ssml or a file
		if ((ssml == null || ssml.isEmpty()) && (file == null || file.isEmpty())) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayAndRecgModelCanNotFindSsml",
					"Cannot find the ssml and file param in call playAndRecg api");
		}

		// Null and empty are both treated as absent for ssml and file. Either one being non-empty
		// passes, and both are handed to makePlayDialplan.
		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if (null != callDialog && !org.apache.commons.lang3.StringUtils.isEmpty(callDialog.getUuid())) {
			String uuid = callDialog.getUuid();
			log.debug("CallPlayAndRecgModel getView() DB replied with uuid:" + uuid);

			// The ASR applications come before the play applications, joined by a comma, so they
			// run first in the inline dialplan.
			String dialplan = String.format("%s,%s", fsm.makeASRDialplan(eventId, headers, recgParams),
					fsm.makePlayDialplan(playEventId, ssml, file));
			// The combined dialplan is encoded as a single application argument before it is
			// embedded in the transfer command.
			String cmd = String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));
			// Uses sendXmlRpc rather than runFSThread, and its result is not inspected, so 200
			// only means the request was sent.
			fsm.sendXmlRpc(cmd, callDialog.getIpv4());
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		}
		return new ResponseView(500, "Error getting the uuid for the callid", callid);
	}
}
