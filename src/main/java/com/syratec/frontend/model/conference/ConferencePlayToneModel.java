/*
 * Builds a FreeSWITCH tone_stream description from the request's frequencies, levels, duration or
 * type. It tags the stream with the event id and broadcasts it on the conference's inbound channel
 * through an ESL thread.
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

/**
 * Plays a tone on the conference's inbound channel. The controller has already required a usable
 * freq1, freq2 or type, and a duration with any frequency.
 */
public class ConferencePlayToneModel {

    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferencePlayToneModel.class );

    public ConferencePlayToneModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws ExceptionView {

        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferencePlayToneModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        String cmd = "uuid_broadcast " + conf.getInboundUuid();
        String file = "tone_stream://";
        if (!StringUtils.isEmpty(data.get("freq1")) && !data.get("freq1").contentEquals("0")) {
            log.debug("ConferencePlayToneModel freq1:" + data.get("freq1"));
            if (data.get("dcb1") != null && !data.get("dcb1").isEmpty()) {
                file = file + "v=" + data.get("dcb1") + ";";
            }
            file = file + "%(" + data.get("duration") + ",0," + data.get("freq1") + ",0);";
        }
        // A second frequency adds its own segment with the same duration. For example, freq2=440
        // appends "%(1000,0,440,0);" after the freq1 segment.
        if (!StringUtils.isEmpty(data.get("freq2")) && !data.get("freq2").contentEquals("0")) {
            log.debug("ConferencePlayToneModel freq2:" + data.get("freq2"));
            if (data.get("dcb2") != null && !data.get("dcb2").isEmpty()) {
                file = file + "v=" + data.get("dcb2") + ";";
            }
            file = file + "%(" + data.get("duration") + ",0," + data.get("freq2") + ",0);";
        } else if ((data.get("type") != null && !data.get("type").isEmpty()) && data.get("type").contentEquals("RINGING")) {
            file = file + "%(2000,4000,440,480);loops=-1";
        }

        // The event_id and backend_api suffixes ride on the file argument, and aleg plays the
        // stream on the leg of the inbound uuid given.
        file = file + "|event_id=" + eventId + "|backend_api=playTone";
        cmd = cmd + " " + file + " aleg";
        if(log.isDebugEnabled()) log.debug("ConferencePlayToneModel ESL request: [" + cmd + "] ");

        FSManager fsm = new FSManager();
        fsm.runFSThread(cmd, conf.getIpv4(),null,false);
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

}
