/*
 * Updates the vcc_url channel variable of a live call. It first looks up the dialog row by call
 * id. Only when that row has a uuid does it check the vccUrl param (404 if missing or empty, 400
 * if it contains CR or LF) and send uuid_setvar to the row's FreeSWITCH host. Because the lookup
 * comes first, an unknown call returns 500 even when vccUrl is also missing. A reply containing
 * -ERR gives 500 and any other reply 200.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Sets the vcc_url channel variable of the call from the vccUrl param.
 * </pre>
 */
public  class CallUpdateVccUrlModel  implements Serializable {
    /**
     * A fixed serial version keeps serialized forms compatible; the static logger is not part of
     * the serialized state.
     */
    private static final long serialVersionUID = 1L;
    private String callId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger(CallUpdateVccUrlModel.class);
    public CallUpdateVccUrlModel() {
    }
    public CallUpdateVccUrlModel(String callId, String eventId) {
        this.callId = callId;
        this.eventId = eventId;
    }
    public void setCallId(String callId) {
        this.callId = callId;
    }
    public String getCallId() {
        return callId;
    }
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
    public String getEventId() {
        return eventId;
    }
    public ViewInterface getView(Map<String,String> data ) throws Exception {
        if (callId == null) {
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallUpdateVccUrlCanNotFindCallId", "Cannot find the call id in CallUpdateVccUrl api");
         }
       StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callId);
        if (  ( callDialog != null ) && (callDialog.getUuid() != null) ) {
            if((data.get("vccUrl")== null)|| data.get("vccUrl").isEmpty()){
                log.warn("Cannot find vccUrl in CallUpdateVccUrl");
                FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallUpdateVccUrlModelCanNotFindFile", "Cannot find vccUrl in call CallUpdateVccUrl");
            }
            // The URL is the last token of an ESL command line, so a line break would end the
            // command early.
            if (StringUtils.containsAny(data.get("vccUrl"), '\r', '\n')) {
                log.warn("Invalid vccUrl in CallUpdateVccUrl");
                FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallUpdateVccUrlModelInvalidVccUrl", "Invalid vccUrl in call CallUpdateVccUrl");
            }
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) {
                log.debug("CallUpdateVccUrl getView() DB  replied with uuid:" + uuid);
            }
             // The value is sent exactly as received; for example, uuid abc and vccUrl v1 give
             // uuid_setvar abc vcc_url v1.
             String cmd = "uuid_setvar "+ uuid + " vcc_url "+ data.get("vccUrl");
             // A new FSManager is created on each request here, whereas the stop models each hold
             // one for the life of the instance.
             FSManager fsm= new FSManager();
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
                return new ResponseView(500,"UpdateVCCUrl request failed","Error response from FS");
            }else{
                log.debug("CallUpdateVccUrl returning 200OK");
                return new ResponseView(200, "Sent update vccUrl Request", "ESL request sent");
            }
        }else {
            // Returned when the call id has no dialog row or the row has no uuid, with the call id
            // sent back as the detail.
            return new ResponseView(500, "Error getting the uuid  for the callid", callId);
        }
    }
}
