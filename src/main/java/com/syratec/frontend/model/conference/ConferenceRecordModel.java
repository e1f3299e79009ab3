/*
 * Starts recording a conference. It reads the StateConference row, takes the VCC url from the
 * request or from the conference's domain, and optionally stores vccRecordInfo on the row. It then
 * builds one uuid_setvar_multi carrying the record settings and a RECORD_DONE comment, followed by
 * one uuid_record start. Both commands go as a list to the row's FreeSWITCH, with the variables
 * first so they are in place when recording begins.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEEnvManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the conference on its inbound channel: the record settings and the RECORD_DONE comment
 * go on the channel first, then uuid_record starts; stopRecord stops it with uuid_record stop.
 */
public class ConferenceRecordModel {

    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceRecordModel.class );

    public ConferenceRecordModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }

    /**
     * data must be non-null; its "file" entry (checked non-empty by the controller) is the
     * recording.
     */
    public ViewInterface getView(Map<String, String> data) throws Exception {

        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getInboundUuid() == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty() || conf.getIpv4() == null) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }
        if(log.isDebugEnabled()) log.debug("ConferenceRecordModel conference uid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());

        // A CR or LF would split the single-line command, so such a file is refused before
        // anything is sent.
        if (!isSingleLine(data.get("file"))) {
            return new ResponseView(400, "Invalid file for the confId:", confId);
        }

        // The domain is needed only as the fallback source of the VCC url. A missing domain is
        // therefore an error only when the request has no usable vccUrl, and "0" counts as none in
        // this check.
        ConfigDomain domain = ConfigDomainTable.instance().getByConferenceUid(conf.getConferenceUid());
        if (domain == null && (data.get("vccUrl") == null || data.get("vccUrl").isEmpty() || data.get("vccUrl").contentEquals("0"))) {
            log.warn("Error getting domain for the confId:" + confId);
            return new ResponseView(500, "Error getting the vccUrl for the confId", confId);
        }

        String uuid = conf.getInboundUuid();
        // vccRecordInfo is written to the row before any command is sent, and only when it is
        // non-empty. An empty value leaves the stored one unchanged.
        if (data.get("vccRecordInfo") != null && !data.get("vccRecordInfo").isEmpty()) {
            log.debug("vccRecordInfo in conference record api:" + data.get("vccRecordInfo"));
            StateConferenceTable.getInstance().updateVccRecordInfo(conf.getConferenceUid(), data.get("vccRecordInfo"));
        }
        // Starts with a space so the first variable is separated from the uuid in the
        // uuid_setvar_multi command. Later variables are joined by ';'.
        String channelVariables = " ";

        // filePath is the file with the event_id and backend_api suffixes joined by '|', the
        // character set as playback_delimiter just below. The same string is the uuid_record
        // target.
        String filePath = data.get("file") + "|event_id=" + eventId
                + "|backend_api=record";
        channelVariables += "RECORD_FILE=" + filePath;
        channelVariables += ";playback_delimiter=|";

        // Each timeout is written even when absent, as 0, so any value left on the channel by an
        // earlier record request is overwritten.
        if (StringUtils.isNotEmpty(data.get("recMaxSilence"))) {
            log.debug("recMaxSilence in conference record api:" + data.get("recMaxSilence"));
            channelVariables += ";RECORD_FINAL_TIMEOUT_MS=" + data.get("recMaxSilence");
        } else {
            log.debug("Clearing recMaxSilence in conference record api for the uuid:" + uuid);
            channelVariables += ";RECORD_FINAL_TIMEOUT_MS=0";
        }
        if (StringUtils.isNotEmpty(data.get("recMaxInitialSilence"))) {
            log.debug("recMaxInitialSilence in conference record api:" + data.get("recMaxInitialSilence"));
            channelVariables += ";RECORD_INITIAL_TIMEOUT_MS=" + data.get("recMaxInitialSilence");
        } else {
            log.debug("Clearing recMaxInitialSilence in conference record api for the uuid:" + uuid);
            channelVariables += ";RECORD_INITIAL_TIMEOUT_MS=0";
        }

        // The configured silence threshold is set only when at least one timeout was given;
        // otherwise -1 is written.
        if (StringUtils.isNotEmpty(data.get("recMaxInitialSilence")) || StringUtils.isNotEmpty(data.get("recMaxSilence"))) {
            log.debug("Adding RECORD_SILENCE_THRESHOLD for uuid: " + uuid);
            channelVariables += ";RECORD_SILENCE_THRESHOLD=" + ConfManager.instance().getFsRecordSilenceThreshold();
        } else {
            log.debug("Clearing RECORD_SILENCE_THRESHOLD for uuid: " + uuid);
            channelVariables += ";RECORD_SILENCE_THRESHOLD=-1";
        }

        // An empty or absent vccUrl in the request falls back to the domain's VCC url.
        String vccUrl = data.get("vccUrl");
        if (vccUrl == null || vccUrl.isEmpty()) {
            vccUrl = FEEnvManager.instance().getVccUrl(domain);
        }
        // A conference recording has no user or call of its own; conf_id names the conference.
        String recordComment = String.format(
                "user_id=&conf_id=%s&event_id=%s&vcc_url=%s" + "&name=RECORD_DONE&uuid=%s&callId=" + "&playfile=%s",
                confId,
                eventId,
                URLEncoder.encode(vccUrl, "UTF-8"),
                uuid,
                URLEncoder.encode(filePath, "UTF-8"));
        // vccUrl and filePath are URL-encoded in the comment so they cannot break its & and =
        // structure. For example, "/r/a.wav|event_id=e1|backend_api=record" becomes
        // "%2Fr%2Fa.wav%7Cevent_id%3De1%7Cbackend_api%3Drecord". DC is chosen only when the row's
        // region equals this node's region and the data-center type is 1; a null region gives POP.
        if (conf.getRegion() != null && conf.getRegion().contentEquals(ConfManager.instance().getRegion()) && ConfManager.instance().getDataCenterType() == 1) {
            recordComment += "&RECORD_REGION=DC";
        } else {
            recordComment += "&RECORD_REGION=POP";
        }
        // Any non-empty recordInG711Stereo turns stereo on in both the channel variable and the
        // comment. An absent value writes false, so no earlier setting carries over.
        if (data.get("recordInG711Stereo") != null && !data.get("recordInG711Stereo").isEmpty()) {
            log.debug("Setting RECORD_STEREO in conference record api for the confId:" + confId);
            channelVariables += ";RECORD_STEREO=true";
            recordComment += "&RECORD_STEREO=true";
        } else {
            log.debug("resetting RECORD_STEREO in conference record api for the confId:" + confId);
            channelVariables += ";RECORD_STEREO=false";
            recordComment += "&RECORD_STEREO=false";
        }

        if (data.get("recordInG711") != null && !data.get("recordInG711").isEmpty()) {
            log.debug("recordInG711 in conference record api:" + data.get("recordInG711"));
            recordComment += "&RECORD_IN_G711=true";
        } else {
            recordComment += "&RECORD_IN_G711=false";
        }

        // RECORD_COMMENT goes last, so the whole comment, with its & separators, is the final ';'
        // item of the variable list.
        channelVariables += ";RECORD_COMMENT=" + recordComment;

        List<String> cmdList = new ArrayList<String>();
        String cmd = "uuid_setvar_multi " + uuid + channelVariables;
        cmdList.add(cmd);
        cmd = "uuid_record " + uuid + " start " + filePath;

        // The limit is recMaxTime plus the configured extra seconds. For example, "30" with 2
        // extra gives "uuid_record U start F 32". An empty value or "0" leaves no limit, and a
        // non-numeric value throws NumberFormatException from parseInt.
        if (data.get("recMaxTime") != null && !data.get("recMaxTime").isEmpty() && !data.get("recMaxTime").contentEquals("0")) {
            log.debug("recMaxTime:" + data.get("recMaxTime"));
            log.debug("getRecordExtraSecs:" + ConfManager.instance().getRecordExtraSecs());
            int limit = Integer.parseInt(data.get("recMaxTime")) + ConfManager.instance().getRecordExtraSecs();
            cmd = cmd + " " + limit;
            log.debug("recMaxTime in conference record api:" + limit);
        }
        cmdList.add(cmd);
        // Only the uuid_record line is logged here, not the uuid_setvar_multi line.
        if(log.isDebugEnabled()) log.debug("ConferenceRecordModel ESL request: [" + cmd + "] ");

        FSManager fsm = new FSManager();
        fsm.runFSThreadMultiLine(cmdList, conf.getIpv4(), null);
        log.debug("ConferenceRecordModel returning 200OK");
        return new ResponseView(200, "Sent ESL request","ESL request sent");
    }

    /**
     * Null counts as single-line; any CR or LF fails.
     */
    private static boolean isSingleLine(String value) {
        return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
    }

}
