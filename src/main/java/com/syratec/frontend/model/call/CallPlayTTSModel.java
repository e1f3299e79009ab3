/*
 * Plays text-to-speech into a live call. After checking callid and the ssml parameter, it reads
 * the channel uuid from the call's dialog row. FSManager then builds a dialplan from the event id
 * and the SSML. The channel is transferred inline into that dialplan through an XML-RPC request to
 * the media server at the dialog's IPv4 address.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPlayTTSModel {

    private String callid;
    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallPlayTTSModel.class);

    public CallPlayTTSModel() {
    }

    public CallPlayTTSModel(String callid, String eventId) {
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
        String uuid, cmd;

        if (callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayTTSModelCanNotFindCallId", "Cannot find the call id in call play TTS api");
        }
        // An empty ssml is treated the same as a missing one.
        if (data.get("ssml") == null || data.get("ssml").isEmpty()) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallPlayTTSModelCanNotFindSsml", "Cannot find the ssml param in call play TTS api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        // Only null is rejected here, so an empty uuid string still goes on to the transfer; a
        // missing row or null uuid gives the 500.
        if (callDialog != null && callDialog.getUuid() != null) {
            uuid = callDialog.getUuid();
            
            if (log.isDebugEnabled()) {
                log.debug("CallPlayTTSModel getView() DB  replied with uuid:" + uuid);
            }

            String dialplan = fsm.makeTTSDialplan(eventId, data.get("ssml"));
            // The dialplan is passed through encodeAppArg before it becomes the inline transfer
            // argument. The reply of sendXmlRpc is not inspected, so the 200 below follows
            // whenever the send returns normally.
            cmd = String.format("uuid_transfer %s %s inline", uuid, fsm.encodeAppArg(dialplan));
            fsm.sendXmlRpc(cmd, callDialog.getIpv4());
        } else {
            return new ResponseView(500, "Error getting the uuid for the callid", callid);
        }

        return new ResponseView(200, "Sent ESL request", "ESL request sent");

    }

}
