/*
 * Plays a media file into a live call. It finds the call's dialog row by callid and validates the
 * file parameter. Recording paths are mapped from the local NAS prefix to the remote one. It then
 * sends a batch of FreeSWITCH API commands over ESL to the media server at the dialog's IPv4
 * address. For a station callee, playback is stopped first, and the channel may be parked before
 * the broadcast. The reply is a ResponseView: 200 when sent, 400 for a file with line breaks, or
 * 500 for a missing uuid or an -ERR reply.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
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

public class CallPlayModel {

    private String callid;
    private String eventId;
    private FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallPlayModel.class);

    public CallPlayModel() {
    }

    public CallPlayModel(String callid, String eventId) {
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
        if (callid == null) {
            log.warn("Cannot find callid in play model");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayModelCanNotFindCallId", "Cannot find the call id in call play  api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        // A null or empty uuid counts as no live channel and falls to the 500 response in the else
        // branch.
        if (callDialog != null && callDialog.getUuid() != null && !callDialog.getUuid().isEmpty()) {
            String uuid = callDialog.getUuid();

            log.debug("CallPlayModel getView() DB  replied with uuid:" + uuid);
            if (data.get("file") == null || data.get("file").isEmpty()) {
                log.warn("Cannot find file to play in play model");
                FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayModelCanNotFindFile", "Cannot find the file in call play  api");
            }
            // ESL commands end at a line break, so a file containing CR or LF is refused to keep
            // it inside the single uuid_broadcast line.
            if (StringUtils.containsAny(data.get("file"), '\r', '\n')) {
                log.warn("Invalid file to play in play model");
                return new ResponseView(400, "Invalid file param", "The file param must not contain line breaks");
            }
            log.info("FILENAME:" + data.get("file"));
            // Only paths containing /user/recording are rewritten. With remote prefix /mnt/r and
            // an empty local prefix, /user/recording/a.wav becomes /mnt/r//user/recording/a.wav.
            // Otherwise replaceFirst treats the local prefix as a regular expression and swaps its
            // first match for the remote prefix. The result is written back into the caller's map.
            if (data.get("file").contains("/user/recording")) {
                String lprefix = ConfManager.instance().getNasLocalPrefix();
                String rprefix = ConfManager.instance().getNasRemotePrefix();
                String fname = "";
                if (lprefix.isEmpty()) {
                    fname = rprefix + "/" + data.get("file");
                } else {
                    fname = data.get("file").replaceFirst(lprefix, rprefix);
                }
                data.put("file", fname);
                log.info("Changed FILENAME:" + data.get("file"));

            }
            // The tags ride on the file argument itself: a.wav with event 7 becomes
            // a.wav|event_id=7|backend_api=play.
            String filePath = data.get("file") + "|event_id=" + eventId
                    + "|backend_api=play";
            List<String> commandLines = new ArrayList<String>();

            String cmd = null;
            // Only when the dialog's SIP To user is a station does uuid_break all go ahead of the
            // broadcast, so whatever the channel is playing is stopped first.
            boolean agent = ConfigStationTable.instance().isStation(
                    callDialog.getSipToUser());
            if (agent) {
                cmd = "uuid_break " + uuid + " all";
                commandLines.add(cmd);
                // Parking is sent on its own through checkChannelStatus, not in the batch. It
                // happens only when the dialog's region equals the configured one, the data-center
                // type is 1, and the dialog is unbridged with no bridge uuid.
                if (callDialog.getRegion().contentEquals(
                        ConfManager.instance().getRegion()) && ConfManager.instance().getDataCenterType() == 1
                        && callDialog.getBridged() == 0 && callDialog.getBridgeUuid() == null) {
                    String parkCmd = "uuid_transfer " + uuid + " park inline";
                    fsm.checkChannelStatus(uuid, "park", parkCmd, callDialog.getIpv4(), false);
                }
            }

            cmd = "uuid_broadcast " + uuid + " " + filePath;
            commandLines.add(cmd);

            // One call sends the whole batch in order. Any reply containing -ERR gives a 500,
            // while a blank or null reply still counts as success.
            String ret = fsm.runFSThreadMultiLine(commandLines, callDialog.getIpv4(), null);

            if (StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
                return new ResponseView(500, "Play request failed", "Error response from FS");
            }
        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }

        return new ResponseView(200,
                "Sent ESL request", "ESL request sent");
    }

}
