/*
 * Plays music on hold to a conference's inbound leg by broadcasting a play_moh phrase, named by
 * data's moh entry, on the conference's server. getView returns 500 for an incomplete conference
 * row or an moh value containing whitespace, and otherwise returns 200 after dispatch.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceStartMohModel {
    
    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceStartMohModel.class );
    
    public ConferenceStartMohModel() {
    }
    
    public ConferenceStartMohModel(String confId, String eventId) {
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
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "ConferenceStartMohModel: Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceStartMohModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        String moh = data.get("moh");
        // The value is appended to a space-separated command, where whitespace would split it into
        // extra arguments.
        if (StringUtils.containsWhitespace(moh)) {
            return new ResponseView(500, "ConferenceStartMohModel: Invalid moh for the confId:",confId);
        }
        // For inbound uuid u1 and moh jazz, this builds uuid_broadcast u1 phrase:play_moh:jazz.
        String cmd = "uuid_broadcast "+conf.getInboundUuid()+" phrase:play_moh:"+moh;
        if(log.isDebugEnabled()) log.debug("ConferencePlayModel ESL request: [" + cmd + "] ");
        
        FSManager fsm = new FSManager();
        // No reply is read, so the 200 only confirms the dispatch.
        fsm.runFSThread(cmd, conf.getIpv4(),null,false);
        log.debug("ConferencePlayModel returning 200OK");
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

}
