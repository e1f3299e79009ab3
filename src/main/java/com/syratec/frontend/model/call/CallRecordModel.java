/*
 * Starts recording a live call. It validates the file and numeric timeout parameters, then looks
 * up the call's dialog row. A configuration domain is resolved through a chain of lookups, and the
 * vcc URL comes from the request or from that domain. Recording options go onto the channel with
 * uuid_setvar_multi, including a URL-style RECORD_COMMENT naming the RECORD_DONE event. Then
 * uuid_record starts, optionally with a time limit. Both commands go in one ESL batch to the
 * dialog's media server, and the reply maps to 200, 400 or 500.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEEnvManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecordModel {

    private String callid;
    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallRecordModel.class);

    public CallRecordModel() {
    }

    public CallRecordModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }

    public ViewInterface getView(Map<String, String> data) throws Exception {
        String uuid;
        String cmd;
        ConfigDomain domain = null;
        List<String> cmdList;

        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallRecordModelCanNotFindCallId", "Cannot find the call id in call record api");
        }
        if (data.get("file") == null || data.get("file").isEmpty()) {
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallRecordModelCanNotFindFile", "Cannot find the file param in call record api");
        }
        // ESL commands end at a line break, so CR or LF in the file would split the command lines
        // built below.
        if (StringUtils.containsAny(data.get("file"), '\r', '\n')) {
            log.warn("Invalid file param in call record api");
            return new ResponseView(400, "Invalid file param", "The file param must not contain line breaks");
        }
        // The checks run before any lookup, so a bad value gets a 400 without touching the dialog
        // table.
        if (!isValidNumber(data.get("recMaxSilence")) || !isValidNumber(data.get("recMaxInitialSilence")) || !isValidNumber(data.get("recMaxTime"))) {
            log.warn("Invalid silence or time param in call record api");
            return new ResponseView(400, "Invalid silence or time param", "The recMaxSilence, recMaxInitialSilence and recMaxTime params must be numbers");
        }

        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        if (callDialog != null && callDialog.getUuid() != null) {
            // Domain resolution tries, in order, the dialog's domain uid, then the SIP To user as
            // a station user, as a station number, and as a number. Each later lookup runs only
            // while the domain is still null and the To user is non-empty and not "0".
            domain = ConfigDomainTable.instance().get(
                    callDialog.getDomainUid());
            if (domain == null
                    && callDialog.getSipToUser() != null
                    && !callDialog.getSipToUser().toString().isEmpty()
                    && !callDialog.getSipToUser().toString().contentEquals("0")) {
                domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
            }
            if (domain == null
                    && callDialog.getSipToUser() != null
                    && !callDialog.getSipToUser().toString().isEmpty()
                    && !callDialog.getSipToUser().toString().contentEquals("0")) {
                domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
            }
            if (domain == null
                    && callDialog.getSipToUser() != null
                    && !callDialog.getSipToUser().toString().isEmpty()
                    && !callDialog.getSipToUser().toString().contentEquals("0")) {
                domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
            }

            // Without a domain, a non-empty vccUrl other than "0" in the request is required. This
            // guarantees the FEEnvManager fallback below only ever sees a non-null domain.
            if (domain == null && (data.get("vccUrl") == null || data.get("vccUrl").isEmpty() || data.get("vccUrl").contentEquals("0"))) {
                log.warn("Error getting domain for the callId:" + callDialog.getCallId());
                return new ResponseView(500, "Error getting the vccUrl for the callid", callid);
            }
            log.debug(String.valueOf(domain));

            uuid = callDialog.getUuid();

            log.debug("CallRecordModel getView() DB  replied with uuid:" + uuid);
            if (data.get("vccRecordInfo") != null && !data.get("vccRecordInfo").isEmpty()) {
                log.debug("vccRecordInfo in call record api:" + data.get("vccRecordInfo"));
                // vccRecordInfo is stored against the uuid in the dialog table before any command
                // is sent, so it is kept even if the media server later answers -ERR.
                StateDialogTable.getInstance().updateVccRecordInfo(uuid, data.get("vccRecordInfo"));
            }
            // The leading space separates the variable list from the uuid when it is joined into
            // the uuid_setvar_multi line.
            String channelVariables = " ";

            String filePath = data.get("file") + "|event_id=" + eventId
                    + "|backend_api=record";
            // The file path with its |event_id and |backend_api tags becomes RECORD_FILE,
            // alongside a playback_delimiter of the same pipe character.
            channelVariables += "RECORD_FILE=" + filePath;
            channelVariables += ";playback_delimiter=|";
            
            // Each option is always written, as 0, -1 or false when absent, so values set by an
            // earlier record request on the same channel are replaced.
            if (StringUtils.isNotEmpty(data.get("recMaxSilence"))) {
                log.debug("recMaxSilence in call record api:" + data.get("recMaxSilence"));
                channelVariables += ";RECORD_FINAL_TIMEOUT_MS=" + data.get("recMaxSilence");
            } else {
                log.debug("Clearing recMaxSilence in call record api for the uuid:" + uuid);
                channelVariables += ";RECORD_FINAL_TIMEOUT_MS=0";
            }
            if (StringUtils.isNotEmpty(data.get("recMaxInitialSilence"))) {
                log.debug("recMaxInitialSilence in call record api:" + data.get("recMaxInitialSilence"));
                channelVariables += ";RECORD_INITIAL_TIMEOUT_MS=" + data.get("recMaxInitialSilence");
            } else {
                log.debug("Clearing recMaxInitialSilence in call record api for the uuid:" + uuid);
                channelVariables += ";RECORD_INITIAL_TIMEOUT_MS=0";
            }

            // The configured silence threshold is applied only when at least one silence timeout
            // was given; otherwise it is set to -1.
            if (StringUtils.isNotEmpty(data.get("recMaxInitialSilence")) || StringUtils.isNotEmpty(data.get("recMaxSilence"))) {
                log.debug("Adding RECORD_SILENCE_THRESHOLD for uuid: " + uuid);
                channelVariables += ";RECORD_SILENCE_THRESHOLD=" + ConfManager.instance().getFsRecordSilenceThreshold();
            }  else {
                log.debug("Clearing RECORD_SILENCE_THRESHOLD for uuid: " + uuid);
                channelVariables += ";RECORD_SILENCE_THRESHOLD=-1";
            }

            String vccUrl = data.get("vccUrl");
            if (vccUrl == null || vccUrl.isEmpty()) {
                vccUrl = FEEnvManager.instance().getVccUrl(domain);
            }
            String userUid = callDialog.getUserUid();
            if (userUid == null) {
                userUid = "";
            }
            // Only vccUrl and the tagged file path are URL-encoded; user id, event id, uuid and
            // call id are inserted raw, and conf_id is left empty. A null user uid becomes an
            // empty string just above.
            String recordComment = String.format(
                    "user_id=%s&conf_id=&event_id=%s&vcc_url=%s" + "&name=RECORD_DONE&uuid=%s&callId=%s" + "&playfile=%s",
                    userUid,
                    eventId,
                    URLEncoder.encode(vccUrl, "UTF-8"),
                    uuid,
                    callDialog.getCallId(),
                    URLEncoder.encode(filePath, "UTF-8"));
            // DC is chosen only when the dialog's region matches the configured one and the
            // data-center type is 1; every other case is POP.
            if (callDialog.getRegion().contentEquals(ConfManager.instance().getRegion()) && ConfManager.instance().getDataCenterType() == 1) {
                recordComment += "&RECORD_REGION=DC";
            } else {
                recordComment += "&RECORD_REGION=POP";
            }
            // Any non-empty recordInG711Stereo value, even "false", turns stereo on, both on the
            // channel and in the comment.
            if (data.get("recordInG711Stereo") != null && !data.get("recordInG711Stereo").isEmpty()) {
                log.debug("Setting RECORD_STEREO in call record api for the callid:" + callDialog.getCallId());
                channelVariables += ";RECORD_STEREO=true";
                recordComment += "&RECORD_STEREO=true";
            } else {
                log.debug("resetting RECORD_STEREO in call record api for the callid:" + callDialog.getCallId());
                channelVariables += ";RECORD_STEREO=false";
                recordComment += "&RECORD_STEREO=false";
            }

            // G711 mode only appears in the comment, not as a separate channel variable.
            if (data.get("recordInG711") != null && !data.get("recordInG711").isEmpty()) {
                log.debug("recordInG711 in call record api:" + data.get("recordInG711"));
                recordComment += "&RECORD_IN_G711=true";
            } else {
                recordComment += "&RECORD_IN_G711=false";
            }

            // RECORD_COMMENT is appended last, so it ends the uuid_setvar_multi line.
            channelVariables += ";RECORD_COMMENT=" + recordComment;

            cmdList = new ArrayList<String>();
            // The variables go first in the batch so they are on the channel before uuid_record
            // starts.
            cmd = "uuid_setvar_multi " + uuid + channelVariables;
            cmdList.add(cmd);
            cmd = "uuid_record " + uuid + " start " + filePath;

            // A recMaxTime of 0 or absent means no limit argument. For 60 with 5 extra seconds
            // configured, the limit is 65. A digit string beyond int range makes parseInt throw a
            // NumberFormatException.
            if (data.get("recMaxTime") != null && !data.get("recMaxTime").isEmpty() && !data.get("recMaxTime").contentEquals("0")) {
                log.debug("recMaxTime:" + data.get("recMaxTime"));
                log.debug("getRecordExtraSecs:" + ConfManager.instance().getRecordExtraSecs());
                int limit = Integer.parseInt(data.get("recMaxTime")) + ConfManager.instance().getRecordExtraSecs();
                cmd = cmd + " " + limit;
                log.debug("recMaxTime in call record api:" + limit);
            }

            cmdList.add(cmd);
            String ret = fsm.runFSThreadMultiLine(cmdList, callDialog.getIpv4(), null);

            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                return new ResponseView(500, "Record request failed", "Error response from FS");
            }
        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }
        return new ResponseView(200, "Sent ESL request", "ESL request sent");
    }

    /**
     * The silence timeouts go into uuid_setvar_multi and the time limit into uuid_record, so each one given must be a number.
     */
    private static boolean isValidNumber(String value) {
        // isNumeric accepts digits only, so "-5" and "1.5" are rejected while null or empty pass
        // through the isEmpty check.
        return StringUtils.isEmpty(value) || StringUtils.isNumeric(value);
    }

}
