/*
 * Handles a stop request for a conference's inbound call leg by sending "uuid_fileman
 * <inboundUuid> stop", the same command text ConferenceStopPlayModel sends. getView looks the
 * conference up by confId and sends the command to the conference's ipv4 through a new FSManager.
 * It returns 200 after the hand-off and 500 when the record is missing or incomplete.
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

public class ConferenceStopPlayToneModel {
    private String confId;
    private String eventId;

    static Logger log = LoggerFactory.getLogger(ConferenceStopPlayToneModel.class);

    public ConferenceStopPlayToneModel() {

    }

    public ConferenceStopPlayToneModel(String confId, String eventId) {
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
        // Any null among the record, inbound uuid and ipv4, or a null or empty conference uid,
        // takes the 500 branch, which echoes confId back.
        if (conf != null && conf.getInboundUuid() != null && conf.getConferenceUid() != null
                && !conf.getConferenceUid().isEmpty() && conf.getIpv4() != null) {

            if (log.isDebugEnabled())
                log.debug("ConferenceStopPlayToneModel conference uid :" + conf.getConferenceUid() + ", ipv4:"
                        + conf.getIpv4());
            String cmd = "uuid_fileman " + conf.getInboundUuid() + " stop";

            FSManager fsm = new FSManager();

            // Nothing comes back from runFSThread here, so the 200 that follows does not confirm
            // that the stop took effect.
            fsm.runFSThread(cmd, conf.getIpv4(), null, false);

            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } else
            return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
    }
}
