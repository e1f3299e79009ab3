package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStopRecordModel {
	private String confId;
	private String eventId;

	static Logger log = LoggerFactory.getLogger(ConferenceStopRecordModel.class);

	public ConferenceStopRecordModel() {

	}

	public ConferenceStopRecordModel(String confId, String eventId) {
		this.confId = confId;
		this.eventId = eventId;
	}

	public void setConfId(String confId) {
		this.confId = confId;
	}

	public String getConfId() {
		return this.confId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}

	public ViewInterface getView(Map<String, String> data) throws ExceptionView {
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(this.confId);
		if (conf != null && conf.getConferenceUid() != null && !conf.getConferenceUid().isEmpty()
				&& conf.getIpv4() != null && conf.getInboundUuid() != null) {

			if (log.isDebugEnabled())
				log.debug("ConferenceStopRecordModel conference uid :" + conf.getConferenceUid() + ", ipv4:"
						+ conf.getIpv4());

			// data must not be null, since its "file" entry is read here; a missing entry gives
			// null, which the check below lets through.
			String file = data.get("file");
			if (!isSingleLine(file))
				return new ResponseView(400, "Invalid file for the confId:", this.confId);

			// For file "rec1.wav" and inbound uuid "u1" this yields "uuid_record u1 stop
			// rec1.wav".
			String cmd = "uuid_record " + conf.getInboundUuid() + " stop " + file;

			FSManager fsm = new FSManager();

			fsm.runFSThread(cmd, conf.getIpv4(), null, false);

			log.debug("ConferenceStopRecordModel returning 200OK");
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else
			return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
	}

	/**
	 * True for null and for text with no '\n' or '\r', which keeps the file value on the command's
	 * single line.
	 */
	private static boolean isSingleLine(String value) {
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}
}
