/*
 * Starts speech-input timers on a conference's inbound leg. It transfers the leg into an inline
 * dialplan on the conference's server. getView returns 500 when the conference row lacks an
 * inbound uuid, a uid or an address, and otherwise returns 200 after dispatch.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStartInputTimersModel {
    
    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceStartInputTimersModel.class );
    
    public ConferenceStartInputTimersModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }
    
    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return confId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView() {
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null 
        		|| conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceStartInputTimersModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());
        
        FSManager fsm = new FSManager();
        // The inline dialplan runs detect_speech with start-input-timers and then park, so the leg
        // stays parked afterwards.
        String cmd = String.format("uuid_transfer %s detect_speech:start-input-timers,park inline", conf.getInboundUuid());
        fsm.runFSThread(cmd, conf.getIpv4(), null, false);
        return new ResponseView(200, "Sent ESL request","ESL request sent");
        
    }

}
