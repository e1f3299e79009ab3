/*
 * Breaks off the media running on a conference's inbound call leg. getView looks up the stored
 * conference by confId, builds "uuid_break <inboundUuid> all" and passes it, with the conference's
 * ipv4, to a new FSManager. It returns 200 once the command is handed over and 500 when the record
 * is missing or incomplete.
 */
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

public class ConferenceStopMohModel {
	private String confId;
	private String eventId;

	static Logger log = LoggerFactory.getLogger(ConferenceStopMohModel.class);

	public ConferenceStopMohModel() {

	}

	public ConferenceStopMohModel(String confId, String eventId) {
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
		// A null record, inbound uuid or ipv4, or a null or empty conference uid, leads to the 500
		// branch with confId as the detail.
		if (conf != null && conf.getInboundUuid() != null && conf.getConferenceUid() != null
				&& !conf.getConferenceUid().isEmpty() && conf.getIpv4() != null) {

			if (log.isDebugEnabled())
				log.debug("ConferenceStartMohModel conference uid :" + conf.getConferenceUid() + ", ipv4:"
						+ conf.getIpv4());
			String cmd = "uuid_break " + conf.getInboundUuid() + " all";
			if (log.isDebugEnabled())
				log.debug("ConferencePlayModel ESL request: [" + cmd + "] ");

			FSManager fsm = new FSManager();

			// Nothing is read back from this call, so the 200 only means the command was passed
			// on.
			fsm.runFSThread(cmd, conf.getIpv4(), null, false);

			log.debug("ConferencePlayModel returning 200OK");
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else
			return new ResponseView(500, "ConferenceStartMohModel: Error getting the conference details for the confId:",
					this.confId);
	}
}
