/*
 * Stops hold music on a call. getView loads the dialog row for callid. If getDataCenterType is 1
 * and the row's region is not this node's, it resolves the call's domain and forwards a type 1
 * domain's request as a PUT to the row's region. Otherwise, or for other domain types, it sends
 * uuid_break with "all", passes the same command to checkChannelStatus, and answers 500 when the
 * break reply contains "-ERR", 200 otherwise.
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

public class CallStopMOHModel {

	private String callid;
	private String eventId;
	/**
	 * Used for both the break command and the following status check.
	 */
	FSManager fsm = new FSManager();

	static Logger log = LoggerFactory.getLogger(CallStopMOHModel.class);

	public CallStopMOHModel() {
	}

	public CallStopMOHModel(String callid, String eventId) {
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

        // A null callid is reported to FEManager as a 404; unlike starting MOH, no music name is
        // needed.
        if(this.callid == null) {
            log.warn("insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallStopMOHModellCanNotFindCallId", "Cannot find the call id in call stop MOH  api");
        }

        // Get details for the callid from DB
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
        // A missing row or a null or empty uuid leads to the 500 in the final else.
        if (callDialog != null && callDialog.getUuid() != null && !callDialog.getUuid().isEmpty()) {
        	//Forward to owner as this came to non-owner
            if(ConfManager.instance().getDataCenterType() == 1 && !callDialog.getRegion().contentEquals(ConfManager.instance().getRegion())){
            	// Same fallback chain as starting MOH: domain uid, then station user, station
            	// number and number of the sip-to user. Each step runs only while no domain is
            	// found and the sip-to user is non-null, non-empty and not "0".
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
            	// No domain after all four lookups gives a 500 without touching the channel.
            	if(domain==null){
            		log.warn("CallStopMOHModel Error getting domain for the callId:"+callDialog.getCallId());
                	return new ResponseView(500, "CallStopMOHModel error getting the domain for the callid", this.callid);
            	}
            	// The request map is passed on unchanged, and the remote result is returned as
            	// this request's view.
            	if(domain.getType()==1){
            		return FEManager.instance().forwardRequestToPop(HttpMethod.PUT , domain.getDomainId(), callDialog.getRegion(), this.callid, data);
            	}
            }
            String uuid = callDialog.getUuid();
            if (log.isDebugEnabled()) {
                log.debug("CallStopMOHModel getView() DB  replied with uuid:" + uuid);
            }

            // stop the moh 
            String cmd = "uuid_break " + uuid + " all";
            // The break is sent before checkChannelStatus, and only the break's reply decides the
            // status code.
            String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
            // check channel status
            fsm.checkChannelStatus(uuid, "break", cmd, callDialog.getIpv4(), false);


            if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
            	return new ResponseView(500, "StopMOH request failed", "Error response from FS");
            } else {
            	return new ResponseView(200, "CallStopMOHModel Sent ESL request", "ESL request sent");
            }
        } else {
            return new ResponseView(500, "CallStopMOHModel Error getting the uuid for the callid", this.callid);
        }
    }

}
