package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends a conference owned by this node: hangs up its inbound channel on the conference's
 * FreeSWITCH, which takes down the loopback leg that holds the conference open (it joined with
 * the endconf flag), and then removes the StateConference row.
 */
public class ConferenceDeleteModel {
    
    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceDeleteModel.class );
    
    public ConferenceDeleteModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    /**
     * data carries "confUid", "confIpv4" and "confInbUid" copied by the controller from the
     * StateConference row; the last two may be null.
     */
    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        String confUid = data.get("confUid");
        String confIpv4 = data.get("confIpv4");
        String confInbUid = data.get("confInbUid");
        if (confUid == null || confUid.isEmpty() || confInbUid == null || confIpv4 == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceDeleteModel conference uid :"+confUid+", ipv4:"+confIpv4);

        String cmd = "uuid_kill "+confInbUid;
        if(log.isDebugEnabled()) log.debug("ConferenceDeleteModel ESL request: [" + cmd + "] ");
        FSManager fsm = new FSManager();
        fsm.runFSThread(cmd, confIpv4,null,false);

        //delete from State Conference Table also.
        StateConferenceTable.getInstance().delete(confUid);
        log.debug("ConferenceDeleteModel returning 200OK");
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

}
