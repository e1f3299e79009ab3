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

/**
 * Speaks the "ssml" of the body (checked non-empty by the controller) on the conference's inbound
 * channel through an inline dialplan sent by XML-RPC.
 */
public class ConferencePlayTTSModel {

    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferencePlayTTSModel.class );

    public ConferencePlayTTSModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferencePlayTTSModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        // build TTS dialplan; park keeps the inbound channel up once speaking ends or stopPlayTTS
        // breaks it
        FSManager fsm = new FSManager();
        String dialplan = fsm.makeTTSDialplan(eventId, data.get("ssml"));
        dialplan += ",park";

        // send dialplan to the conference FS
        String cmd = String.format("uuid_transfer %s %s inline", conf.getInboundUuid(), fsm.encodeAppArg(dialplan));
        fsm.sendXmlRpc(cmd, conf.getIpv4());
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

}
