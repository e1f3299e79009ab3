/*
 * Sets the vcc url of a running conference from the request's "vccUrl" value. getView looks up the
 * stored conference by confId, builds "conference <conferenceUid>  set_vcc_url <vccUrl>" and sends
 * it to the conference's ipv4 through a new FSManager. A vccUrl containing a line break gets 400,
 * a missing or incomplete record gets 500, and a handed-over command gets 200.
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

public class ConferenceUpdateVccUrlModel {
	private String confId;
	private String eventId;

	static Logger log = LoggerFactory.getLogger(ConferenceUpdateVccUrlModel.class);

	public ConferenceUpdateVccUrlModel() {

	}

	public ConferenceUpdateVccUrlModel(String confId, String eventId) {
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
		// The command addresses the conference by its uid, yet a null inbound uuid still sends the
		// request to the 500 branch.
		if (conf != null && conf.getInboundUuid() != null && conf.getConferenceUid() != null
				&& !conf.getConferenceUid().isEmpty() && conf.getIpv4() != null) {

			if (log.isDebugEnabled())
				log.debug("ConferenceUpdateVccUrlModel conference uid :" + conf.getConferenceUid() + ", ipv4:"
						+ conf.getIpv4());

			String vccUrl = data.get("vccUrl");
			// This check comes after the conference lookup, so an unknown confId answers 500
			// before vccUrl is looked at; a null vccUrl passes it.
			if (!isSingleLine(vccUrl))
				return new ResponseView(400, "ConferenceUpdateVccUrlModel: Invalid vccUrl for the confId:",
						this.confId);

			// With conference uid "c1" and vccUrl "v1" the command text is "conference c1
			// set_vcc_url v1".
			String cmd = "conference " + conf.getConferenceUid() + "  set_vcc_url " + vccUrl;

			if (log.isDebugEnabled())
				log.debug("ConferenceUpdateVccUrlModel ESL request: [" + cmd + "] ");

			FSManager fsm = new FSManager();

			fsm.runFSThread(cmd, conf.getIpv4(), null, false);

			log.debug("ConferenceUpdateVccUrlModel returning 200OK");
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else
			return new ResponseView(500,
					"ConferenceUpdateVccUrlModel: Error getting the conference details for the confId:", this.confId);
	}

	/**
	 * True for null or any text without '\n' or '\r', so the url cannot add lines to the command.
	 */
	private static boolean isSingleLine(String value) {
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}
}
