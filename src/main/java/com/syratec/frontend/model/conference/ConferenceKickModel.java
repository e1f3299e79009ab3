/*
 * Removes one member from a conference by sending a kick command for that member's numeric id to
 * the conference's server. getView resolves the dialog from callid, finds the member row, and
 * loads the conference. It returns 500 at the first lookup that fails.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceMember;
import com.syratec.frontend.db.tables.StateConferenceMemberTable;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceKickModel {
    
    private String confId;
    private String callid;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceKickModel.class );
    
    public ConferenceKickModel() {
    }
    
    public ConferenceKickModel(String confId, String eventId, String callid) {
        this.callid = callid;
        this.confId = confId;
        this.eventId = eventId;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }
    public String getCallid() {
        return callid;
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

    public ViewInterface getView() throws ExceptionView {

        String cmd = null;
        List<String> commandLines = new ArrayList<>();
        StateDialog dialog = StateDialogTable.getInstance().getByCallId(callid);
        // fall back to looking the dialog up by its HA uuid
        if(dialog==null) {
            dialog = StateDialogTable.getInstance().getByHaUuid(callid);
        }
        if ((dialog == null)) {
            return new ResponseView(500, "Error getting the dialogfor the  member callid:",callid);
        }
        // The member row may be keyed by the callid or by the dialog's uuid, so both are tried. A
        // row with a null uuid or an id of 0 counts as not found.
        StateConferenceMember mem = StateConferenceMemberTable.getInstance().getByCallidAndConfId(callid, confId);
        if ((mem == null) || (mem.getUuid() == null) || (mem.getId() == 0)) {
             mem = StateConferenceMemberTable.getInstance().getByCallidAndConfId(dialog.getUuid(), confId);
             if ((mem == null) || (mem.getUuid() == null) || (mem.getId() == 0))
                return new ResponseView(500, "Error getting the conference member details for the callid:",callid);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceKickModel getView() DB  member  uuid:"+mem.getUuid()+", ID:"+mem.getId());
        
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        // The conference address is required because the kick is sent to that server.
        if (conf == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceKickModel conference conferenceUid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        // Addresses the member by its conference id, so uid c1 and id 7 give conference c1  kick
        // 7.
        cmd = "conference "+conf.getConferenceUid()+"  kick "+mem.getId();
        commandLines.add(cmd);

        FSManager fsm = new FSManager();
        // Sent as a one-line batch. The 200 that follows does not depend on any reply.
        fsm.runFSThreadMultiLine(commandLines, conf.getIpv4(),null);
        log.debug("conferenceKickModel returning 200OK");
        return new ResponseView(200, "Sent Originate request","ESL request sent");
    }

}
