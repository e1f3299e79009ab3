/*
 * Looks up the live call for a call id in the dialog state table and, when the row has a non-empty
 * uuid, transfers that call inline into a silence-detection dialplan through FSManager. The
 * threshold comes from ConfManager, while the hit count, the timeout and a repeat flag may be
 * overridden from the request body within fixed bounds. A null call id or event id is reported
 * through FEManager.throwExceptionModel with code 404, and an unknown call gets a 500 view.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallDetectSilenceModel {
	private String callid;
	private String eventId;
	FSManager fsm = new FSManager();

	static Logger log = LoggerFactory.getLogger(CallDetectSilenceModel.class);

	public CallDetectSilenceModel(String callid, String eventId) {
		this.callid = callid;
		this.eventId = eventId;
	}

	public ResponseView getView(Map<String, Object> data) throws ExceptionView {

		int silence_threshold = ConfManager.instance().getFsRecordSilenceThreshold();
		// Defaults apply when the body omits a value or gives one out of range.
		int silence_hits = 100;
		int timeout = 30000;
		boolean repeat = false;

		if (callid == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallDetectSilenceModelCanNotFindCallId",
					"Cannot find the call id in call detectSilence api");
		}
		if (eventId == null) {
			log.warn("insufficient params");
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallDetectSilenceModelCanNotFindEventId",
					"Cannot find the event id in call detectSilence api");
		}

		if (data != null) {
			if (data.get("silence-hits") != null) {
				int temp = Integer.parseInt(data.get("silence-hits").toString());
				// Both bounds are exclusive, so 100 keeps the default and 120 is taken.
				// Integer.parseInt throws NumberFormatException on non-numeric text.
				if ((temp > 100) && (temp < 60000)) {
					silence_hits = temp;
				}
			}

			if (data.get("timeout") != null) {
				int temp = Integer.parseInt(data.get("timeout").toString());
				if ((temp > 1000) && (temp < 600000)) {
					timeout = temp;
				}
			}

			if (data.get("repeat") != null) {
				// A direct cast, so the value must already be a Boolean; the string "true" throws
				// ClassCastException.
				repeat = (Boolean) data.get("repeat");
			}
		}

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		if (null != callDialog && !org.apache.commons.lang3.StringUtils.isEmpty(callDialog.getUuid())) {
			String uuid = callDialog.getUuid();
			log.debug("CallDetectSilenceModel getView() DB replied with uuid:" + uuid);

			// Hits are divided by 20 using integer division: threshold 200, hits 150 and timeout
			// 30000 give "detect_silence:200 7 30000".
			String dialplan = "detect_silence:" + silence_threshold + " " + (silence_hits / 20) + " " + timeout;
			if (repeat) {
				// Prepends a set application with a comma, so the inline dialplan sets the
				// variable first and then runs detect_silence.
				dialplan = "set:continous_detection=true," + dialplan;
			}

			String cmd = String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));
			log.debug("dp getView() :" + cmd);

			// The reply from runFSThread is not inspected, so 200 only means the command was sent.
			fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		}
		return new ResponseView(500, "Error getting the uuid for the callid", callid);
	}
}
