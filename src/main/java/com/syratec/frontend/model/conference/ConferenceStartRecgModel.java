/*
 * Starts speech recognition on a conference's inbound leg. getView type-checks the request's
 * headers and recgParams, validates recgParams, and loads the conference row. It then builds a
 * recognition dialplan from eventId and those parameters, followed by park, and sends it through
 * XML-RPC to the conference's server as an inline transfer. It returns 500 at the first failed
 * step and 200 otherwise.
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

public class ConferenceStartRecgModel {

    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceStartRecgModel.class );


    public ConferenceStartRecgModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public ViewInterface getView(Map<String, Object> data) {
        //parse params
        if (data.get("headers") != null && !(data.get("headers") instanceof Map)) {
            log.warn("can't parse headers");
            return new ResponseView(500, "Cannot parse headers in conference startRecg api",confId);
        }
        if (data.get("recgParams") != null && !(data.get("recgParams") instanceof List)) {
            log.warn("can't parse recgParams");
            return new ResponseView(500, "Cannot parse recgParams in conference startRecg api",confId);
        }
        Map<String, String> headers = (Map<String, String>) data.get("headers");
        List<Map<String, String>> recgParams = (List<Map<String, String>>) data.get("recgParams");

        //check params
        if(!ASRValidation.validateRecgParams(recgParams)){
            log.warn("insufficient params");
            return new ResponseView(500, "Insufficient params in conference startRecg api",confId);
        }

        // get db and check
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null
                || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceStartRecgModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        // build ASR dialplan
        FSManager fsm = new FSManager();
        String dialplan = fsm.makeASRDialplan(eventId, headers, recgParams);
        // Appending park makes the leg park once the recognition apps have run.
        dialplan += ",park";

        // send dialplan to the conference FS
        String cmd = String.format("uuid_transfer %s %s inline", conf.getInboundUuid(), fsm.encodeAppArg(dialplan));
        // The command is sent with sendXmlRpc rather than the runFSThread path used by the other
        // models.
        fsm.sendXmlRpc(cmd, conf.getIpv4());
        return new ResponseView(200, "Sent ESL request","ESL request sent");

    }
}
