package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigStation;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPlayToneModel {

    private String callid;
    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallPlayToneModel.class);

    public CallPlayToneModel() {
    }

    public CallPlayToneModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;

    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws Exception {
        String uuid, cmd, file;

        if (callid == null || callid.isEmpty()) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelCanNotFindCallId", "Cannot find the call id in call play tone api");
        }
        // At least one of freq1, freq2 or type must be present; a type alone, such as RINGING, is
        // enough.
        if (StringUtils.isEmpty(data.get("freq1")) && StringUtils.isEmpty(data.get("freq2")) && StringUtils.isEmpty(data.get("type"))) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel( Level.WARN, 404, "CallPlayToneModelCanNotFindFrequencies", "Cannot find the freq1 or freq2 or type param in call play tone api");
        }
        // A nonzero frequency needs a duration. freq1=0 with no freq2 passes without one, and so
        // does a type-only request, since a frequency of "0" counts as absent throughout.
        if (((!StringUtils.isEmpty(data.get("freq1")) && !data.get("freq1").contentEquals("0"))
                || (!StringUtils.isEmpty(data.get("freq2")) && !data.get("freq2").contentEquals("0")))
                && StringUtils.isEmpty(data.get("duration"))) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayToneModelCanNotFindDuration", "Cannot find the duration param in call play tone api");
        }
        // Values are only checked when present. The absent ones pass, and the others must match
        // isValidToneValue before they are copied raw into the tone string.
        if (!isValidToneValue(data.get("freq1")) || !isValidToneValue(data.get("freq2")) || !isValidToneValue(data.get("dcb1"))
                || !isValidToneValue(data.get("dcb2")) || !isValidToneValue(data.get("duration"))) {
            log.warn("invalid params");
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallPlayToneModelInvalidParam", "Invalid freq1, freq2, dcb1, dcb2 or duration param in call play tone api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        if (callDialog != null && !StringUtils.isEmpty(callDialog.getUuid())) {
            uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) {
                log.debug("CallPlayToneModel getView() DB  replied with uuid:" + uuid);
            }

            List<String> commandLines = new ArrayList<String>();
            // Unlike the file play model, the station check here uses a username lookup, and a
            // null result skips the uuid_break.
            ConfigStation agent = ConfigStationTable.instance().getByUsername(callDialog.getSipToUser());
            cmd = null;
            if (agent != null) {
                cmd = "uuid_break " + uuid + " all";
                commandLines.add(cmd);
                
            }
            cmd = "uuid_broadcast " + uuid;
            file = "tone_stream://";
            if (!StringUtils.isEmpty(data.get("freq1")) && !data.get("freq1").contentEquals("0")) {
                log.debug("CallPlayToneModel freq1:" + data.get("freq1"));
                if (data.get("dcb1") != null && !data.get("dcb1").isEmpty()) {
                    file = file + "v=" + data.get("dcb1") + ";";
                }
                file = file + "%(" + data.get("duration") + ",0," + data.get("freq1") + ",0);";
            }
            if (!StringUtils.isEmpty(data.get("freq2")) && !data.get("freq2").contentEquals("0")) {
                log.debug("CallPlayToneModel freq2:" + data.get("freq2"));
                if (data.get("dcb2") != null && !data.get("dcb2").isEmpty()) {
                    file = file + "v=" + data.get("dcb2") + ";";
                }
                file = file + "%(" + data.get("duration") + ",0," + data.get("freq2") + ",0);";
            } else if ((data.get("type") != null && !data.get("type").isEmpty()) && data.get("type").contentEquals("RINGING")) {
                file = file + "%(2000,4000,440,480);loops=-1";
            }
            
            file = file + "|event_id=" + eventId + "|backend_api=playTone";
            // The trailing aleg argument makes the broadcast target only the call's own leg.
            cmd = cmd + " " + file + " aleg";
            commandLines.add(cmd);

            String ret = fsm.runFSThreadMultiLine(commandLines, callDialog.getIpv4(), null);
           
            // A reply containing -ERR gives a 500, while a blank or null reply still returns 200.
            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                return new ResponseView(500, "PlayTone request failed", "Error response from FS");
            }
            return new ResponseView(200, "Sent ESL request", "ESL request sent");

        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }

    }

    /**
     * The tone values go into the tone_stream argument of uuid_broadcast, so each one given must be a number.
     */
    private static boolean isValidToneValue(String value) {
        // The pattern allows an optional minus and an optional fraction, so "-12" and "3.5" pass
        // while "+1", ".5" and "1e3" fail. Null or empty passes.
        return StringUtils.isEmpty(value) || value.matches("-?[0-9]+(\\.[0-9]+)?");
    }

}
