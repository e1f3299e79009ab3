/*
 * Ends speech detection on a conference's inbound call leg by transferring that leg to an inline
 * sequence with "uuid_transfer <inboundUuid> detect_speech:stop,park inline". getView looks up the
 * conference by confId, builds the command with String.format and sends it through a new FSManager
 * to the conference's ipv4. It returns 200 after the hand-off or 500 for a missing or incomplete
 * record.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStopRecgModel {
    private String confId;
    private String eventId;

    static Logger log = LoggerFactory.getLogger(ConferenceStopRecgModel.class);

    /**
     * The only constructor takes both ids; unlike the other models here, this one has no empty
     * constructor.
     */
    public ConferenceStopRecgModel(String confId, String eventId) {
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

    public ViewInterface getView() {
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(this.confId);
        if (conf != null && conf.getInboundUuid() != null && conf.getConferenceUid() != null && !conf.getConferenceUid().isEmpty()
                && conf.getIpv4() != null) {

            if (log.isDebugEnabled())
                log.debug("ConferenceStopRecgModel conference uid :" + conf.getConferenceUid() + ", ipv4:" + conf.getIpv4());
            FSManager fsm = new FSManager();
            // The inline list runs its two steps in order: first detect_speech:stop, then park.
            String cmd = String.format("uuid_transfer %s detect_speech:stop,park inline", conf.getInboundUuid());
            fsm.runFSThread(cmd, conf.getIpv4(), null, false);
            return new ResponseView(200, "Sent ESL request", "ESL request sent");
        } else {
            return new ResponseView(500, "Error getting the conference details for the confId:", this.confId);
        }
    }
}
