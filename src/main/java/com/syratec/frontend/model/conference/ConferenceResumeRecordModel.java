/*
 * Resumes recording of a conference by sending a recording resume command, with the file named in
 * data, to the conference's server. getView loads the conference row, rejects a missing uid or
 * address and a file containing whitespace with 500, and otherwise dispatches the command and
 * returns 200.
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

public class ConferenceResumeRecordModel {
    
    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceResumeRecordModel.class );
    
    public ConferenceResumeRecordModel() {
    }
    
    public ConferenceResumeRecordModel(String confId, String eventId) {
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

        String cmd = null;
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceResumeRecordModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());
        String conf_ipv4 = conf.getIpv4();
        String file = data.get("file");
        // The command is space-separated, so a file name containing whitespace would split into
        // extra arguments.
        if (StringUtils.containsWhitespace(file)) {
            return new ResponseView(500, "Invalid file in conference resume record api", confId);
        }
        // For uid c1 and file rec1.wav, this builds conference c1  recording resume rec1.wav.
        cmd = "conference "+conf.getConferenceUid()+"  recording resume "+file;
        FSManager fsm = new FSManager();
        // No reply is read, so the 200 below only confirms the dispatch.
        fsm.runFSThread(cmd,conf_ipv4,null,false);
        log.debug("ConferenceResumeRecordModel returning 200OK");
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

}
