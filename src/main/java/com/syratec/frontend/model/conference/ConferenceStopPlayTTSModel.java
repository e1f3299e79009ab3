/*
 * Interrupts what a conference's inbound call leg is playing, after first tagging the leg with the
 * request's event id. getView checks the stored conference and rejects an eventId that contains a
 * line break with 400. It then sends two commands in order through one FSManager:
 * "uuid_setvar_multi <uuid> current_eventid=<eventId>", then "uuid_break <uuid>". A missing or
 * incomplete conference record gives 500.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStopPlayTTSModel {
	private String confId;
	private String eventId;

	static Logger log = LoggerFactory.getLogger(ConferenceStopPlayTTSModel.class);

	public ConferenceStopPlayTTSModel() {

	}

	public ConferenceStopPlayTTSModel(String confId, String eventId) {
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

	public ViewInterface getView() throws ExceptionView {
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(this.confId);
		if (conf != null && conf.getInboundUuid() != null && conf.getConferenceUid() != null
				&& !conf.getConferenceUid().isEmpty() && conf.getIpv4() != null) {

			if (log.isDebugEnabled())
				log.debug("ConferenceStopPlayTTSModel conference uid :" + conf.getConferenceUid() + ", ipv4:"
						+ conf.getIpv4());

			// This check runs only after the conference lookup succeeds, so an unknown confId
			// answers 500 even with a bad eventId, and a rejected eventId sends no command at all.
			if (!isSingleLine(eventId))
				return new ResponseView(400, "Invalid eventId for the confId:", this.confId);

			FSManager fsm = new FSManager();

			String cmd = "uuid_setvar_multi " + conf.getInboundUuid() + " current_eventid=" + eventId;

			fsm.runFSThread(cmd, conf.getIpv4(), null, false);

			cmd = "uuid_break " + conf.getInboundUuid();

			if (log.isDebugEnabled())
				log.debug("ConferenceStopPlayTTSModel ESL request: [" + cmd + "] ");

			fsm.runFSThread(cmd, conf.getIpv4(), null, false);

			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else
			return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
	}

	/**
	 * Returns true for null and for any text without '\n' or '\r': "ev42" passes but "ev\n42"
	 * fails, so the value cannot split the command into extra lines.
	 */
	private static boolean isSingleLine(String value) {
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}
}
