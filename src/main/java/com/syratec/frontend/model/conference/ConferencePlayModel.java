package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a file on the conference's inbound channel, which pausePlay, resumePlay and stopPlay then
 * act on through uuid_fileman.
 */
public class ConferencePlayModel {

    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferencePlayModel.class );

    public ConferencePlayModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    /**
     * data must be non-null; its "file" entry (checked non-empty by the controller) is played.
     */
    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferencePlayModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        String file = data.get("file");
        // A CR or LF would split the single-line command, so such a file is refused before
        // anything is sent.
        if (!isSingleLine(file)) {
            return new ResponseView(400, "Invalid file for the confId:", confId);
        }
        log.info("FILENAME:" + file);
        // map recording paths from the local NAS prefix to the remote one
        if (file.contains("/user/recording")) {
            String lprefix = ConfManager.instance().getNasLocalPrefix();
            String rprefix = ConfManager.instance().getNasRemotePrefix();
            if (lprefix.isEmpty()) {
                file = rprefix + "/" + file;
            } else {
                file = file.replaceFirst(lprefix, rprefix);
            }
            log.info("Changed FILENAME:" + file);
        }

        String cmd = "uuid_broadcast " + conf.getInboundUuid() + " " + file + "|event_id=" + eventId + "|backend_api=play";
        if(log.isDebugEnabled()) log.debug("ConferencePlayModel ESL request: [" + cmd + "] ");
        FSManager fsm = new FSManager();
        fsm.runFSThread(cmd, conf.getIpv4(),null,false);
        log.debug("ConferencePlayModel returning 200OK");
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

    /**
     * Null counts as single-line; any CR or LF fails.
     */
    private static boolean isSingleLine(String value) {
        return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
    }

}
