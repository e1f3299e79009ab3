/*
 * Pauses file playback on a conference's inbound leg by sending uuid_fileman with pause to the
 * conference's server. getView loads the conference row, returns 500 if it lacks an inbound uuid,
 * a uid or an address, and otherwise dispatches the command and returns 200.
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

public class ConferencePausePlayModel {
    
    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferencePausePlayModel.class );
    
    public ConferencePausePlayModel() {
    }
    
    public ConferencePausePlayModel(String confId, String eventId) {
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

    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        // The inbound uuid names the leg whose playback is paused, and the address selects the
        // server, so both are required.
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferencePausePlayModel conference confernceUid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        String cmd = "uuid_fileman "+conf.getInboundUuid()+" pause";
        if(log.isDebugEnabled()) log.debug("ConferencePausePlayModel ESL request: [" + cmd + "] ");
        FSManager fsm = new FSManager();
        // No reply is read, so the 200 only confirms the dispatch.
        fsm.runFSThread(cmd, conf.getIpv4(),null,false);
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

}
