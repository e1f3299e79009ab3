/*
 * Handles a conference play-and-recognize request whose body arrives as a loosely typed map. Each
 * field is type-checked, cast and validated, and only then is the StateConference row read. The
 * ASR and play dialplan fragments from FSManager are joined and ended with park. They are sent
 * over XML-RPC as an inline uuid_transfer of the conference's inbound channel.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.ASRValidation;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts speech recognition on the conference's inbound channel and plays an ssml prompt or a file
 * there, in one inline dialplan that ends in park.
 */
public class ConferencePlayAndRecgModel {

    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferencePlayAndRecgModel.class );


    public ConferencePlayAndRecgModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public ViewInterface getView(Map<String, Object> data) {
        //parse params
        if (data.get("headers") != null && !(data.get("headers") instanceof Map)) {
            log.warn("can't parse headers");
            return new ResponseView(500, "Cannot parse headers in conference playAndRecg api",confId);
        }
        if (data.get("recgParams") != null && !(data.get("recgParams") instanceof List)) {
            log.warn("can't parse recgParams");
            return new ResponseView(500, "Cannot parse recgParams in conference playAndRecg api",confId);
        }
        if (data.get("playEventId") != null && !(data.get("playEventId") instanceof String)) {
            log.warn("can't parse playEventId");
            return new ResponseView(500, "Cannot parse playEventId in conference playAndRecg api",confId);
        }
        if (data.get("ssml") != null && !(data.get("ssml") instanceof String)) {
            log.warn("can't parse ssml");
            return new ResponseView(500, "Cannot parse ssml in conference playAndRecg api",confId);
        }
        if (data.get("file") != null && !(data.get("file") instanceof String)) {
            log.warn("can't parse file");
            return new ResponseView(500, "Cannot parse file in conference playAndRecg api",confId);
        }
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) data.get("headers");
        @SuppressWarnings("unchecked")
        List<Map<String, String>> recgParams = (List<Map<String, String>>) data.get("recgParams");
        String playEventId = (String) data.get("playEventId");
        String ssml = (String) data.get("ssml");
        String file = (String) data.get("file");

        //check params
        if(!ASRValidation.validateRecgParams(recgParams)){
            // Reached when ASRValidation rejects recgParams. recgParams may still be null here,
            // because absence passed the type check above.
            log.warn("insufficient params");
            return new ResponseView(500, "Insufficient params in conference playAndRecg api",confId);
        }
        // either need an ssml or a file
        if ((ssml == null || ssml.isEmpty()) && (file == null || file.isEmpty())) {
            // Reached only when ssml and file are both null or empty. One non-empty value is
            // enough, and makePlayDialplan receives both.
            log.warn("insufficient params");
            return new ResponseView(500, "Cannot find the ssml and file param in conference playAndRecg api",confId);
        }

        // get db and check
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        // The inbound uuid is required here, unlike in the pause request, because uuid_transfer
        // moves that channel.
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null
                || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferencePlayAndRecgModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        // build ASR and play dialplan
        FSManager fsm = new FSManager();
        // The ASR fragment comes first, so its applications run before the prompt in the
        // comma-separated inline dialplan. For example, fragments A and P give "A,P,park".
        String dialplan = String.format("%s,%s", fsm.makeASRDialplan(eventId, headers, recgParams),
                fsm.makePlayDialplan(playEventId, ssml, file));
        dialplan += ",park";

        // send dialplan to the conference FS
        String cmd = String.format("uuid_transfer %s %s inline", conf.getInboundUuid(), fsm.encodeAppArg(dialplan));
        // The whole dialplan passes through encodeAppArg as one argument of uuid_transfer. It is
        // then sent over XML-RPC to the FreeSWITCH at the row's ipv4, as the TTS request does,
        // rather than through the runFSThread used by play and record.
        fsm.sendXmlRpc(cmd, conf.getIpv4());
        return new ResponseView(200, "Sent ESL request","ESL request sent");

    }
}
