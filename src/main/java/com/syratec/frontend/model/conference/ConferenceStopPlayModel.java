/*
 * Stops file playback on a conference's inbound call leg. getView finds the stored conference by
 * confId, builds "uuid_fileman <inboundUuid> stop" and hands it, with the conference's ipv4, to a
 * fresh FSManager through runFSThread. It returns a 200 ResponseView for the hand-off and a 500
 * one for a missing or incomplete record.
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

public class ConferenceStopPlayModel {
	private String confId;
	private String eventId;

	static Logger log = LoggerFactory.getLogger(ConferenceStopPlayModel.class);

	public ConferenceStopPlayModel() {

	}

	public ConferenceStopPlayModel(String confId, String eventId) {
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
		// The inbound uuid and ipv4 are needed to build and route the command, and a null or empty
		// conference uid also counts as no usable record.
		if (conf != null && conf.getInboundUuid() != null && conf.getConferenceUid() != null
				&& !conf.getConferenceUid().isEmpty() && conf.getIpv4() != null) {

			if (log.isDebugEnabled())
				log.debug("ConferenceStopPlayModel conference uid :" + conf.getConferenceUid() + ", ipv4:"
						+ conf.getIpv4());
			String cmd = "uuid_fileman " + conf.getInboundUuid() + " stop";
			if (log.isDebugEnabled())
				log.debug("ConferenceStopPlayModel ESL request: [" + cmd + "] ");

			FSManager fsm = new FSManager();

			// Nothing is read back from this call, so success is reported as soon as it returns.
			fsm.runFSThread(cmd, conf.getIpv4(), null, false);

			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else
			return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
	}
}
