/*
 * Starts hold music on a call. getView checks callid and the "moh" entry, waits the configured
 * sync delay, then loads the dialog row. If getDataCenterType is 1 and the row's region is not
 * this node's, it resolves the call's domain; for a type 1 domain it forwards the whole request as
 * a PUT to that region and returns the result. Otherwise an unbridged call is parked first, then a
 * uuid_broadcast of the play_moh phrase is sent and its reply mapped to 200 or 500.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallStartMOHModel {

    private String callid;
    private String eventId;
    /**
     * Shared by the park step and the broadcast within one getView call.
     */
    FSManager fsm = new FSManager();

    static Logger log = LoggerFactory.getLogger(CallStartMOHModel.class);

    public CallStartMOHModel() {
    }

    public CallStartMOHModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return this.callid;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public ViewInterface getView(Map<String, String> data) throws Exception {

        if(this.callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartMOHModelCanNotFindCallId", "Cannot find the call id in call start MOH  api");
        }

        // A null or empty moh is reported as a 404; the next check reports any whitespace as a
        // 400, because the value is appended into a space-separated command.
        if(data.get("moh") == null || data.get("moh").isEmpty()) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStartMOHModelCanNotFindMOH", "Cannot find the moh in call start moh  api");
        }

        if(StringUtils.containsWhitespace(data.get("moh"))) {
            log.warn("invalid params");
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallStartMOHModelInvalidMOH", "The moh must not contain spaces or line breaks in call start moh  api");
        }

        // The pause uses ConfManager's sync delay and comes before the dialog row is read.
        FEManager.instance().threadSleep(ConfManager.instance().getSyncDelay());

        // Get details for the callid from DB
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
        if (callDialog != null && callDialog.getUuid() != null && !callDialog.getUuid().isEmpty()) {
        	//Forward to owner as this came to non-owner
            if(ConfManager.instance().getDataCenterType() == 1 && !callDialog.getRegion().contentEquals(ConfManager.instance().getRegion())){
            	// Domain lookup goes in order: by domain uid, then by station user, station number
            	// and number of the sip-to user. Each fallback runs only while no domain is found
            	// and the sip-to user is non-null, non-empty and not "0".
            	ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
            	if(domain==null && (callDialog.getSipToUser()!=null && !callDialog.getSipToUser().toString().isEmpty() && !callDialog.getSipToUser().toString().contentEquals("0"))){
            		domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
            	}
            	if(domain==null && (callDialog.getSipToUser()!=null && !callDialog.getSipToUser().toString().isEmpty() && !callDialog.getSipToUser().toString().contentEquals("0"))){
            		domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
            	}
            	if(domain==null && (callDialog.getSipToUser()!=null && !callDialog.getSipToUser().toString().isEmpty() && !callDialog.getSipToUser().toString().contentEquals("0"))){
            		domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
            	}
            	// When all four lookups fail, the request ends with a 500 rather than acting
            	// locally.
            	if(domain==null){
            		log.warn("CallStartMOHModel Error getting domain for the callId:"+callDialog.getCallId());
                	return new ResponseView(500, "CallStartMOHModel error getting the domain for the callid", this.callid);
            	}
            	// Only type 1 domains are forwarded; any other type falls through, and the command
            	// runs on this node despite the region mismatch.
            	if(domain.getType()==1){
            		return FEManager.instance().forwardRequestToPop(HttpMethod.PUT , domain.getDomainId(), callDialog.getRegion(), this.callid, data);
            	}
            }
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) {
                log.debug("CallStartMOHModel getView() DB  replied with uuid:" + uuid);
            }

            // If call is not bridged then park the call
            if (callDialog.getBridged() == 0 && callDialog.getBridgeUuid() == null) {
                // park the call before triggering the playstuff
                String cmd = "uuid_transfer " + uuid + " park inline";

                // Parking happens only when getBridged is 0 and no bridge uuid is stored.
                // checkChannelStatus gets the park command with the "park" state and the dialog's
                // IPv4.
                fsm.checkChannelStatus(uuid, "park", cmd, callDialog.getIpv4(), false);
            }

            // Construct the MOH broadcast command
            String cmd = "uuid_broadcast " + uuid + " phrase:play_moh:" + data.get("moh");
            // Example: uuid "u1" and moh "jazz" send "uuid_broadcast u1 phrase:play_moh:jazz"; a
            // reply containing "-ERR" gives a 500.
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
            	return new ResponseView(500, "StartMOH request failed", "Error response from FS");
            } else {
            	return new ResponseView(200, "Sent ESL request", "ESL request sent");
            }
        } else {
            return new ResponseView(500, "CallStartMOHModel Error getting the uuid for the callid", this.callid);
        }
    }

}
