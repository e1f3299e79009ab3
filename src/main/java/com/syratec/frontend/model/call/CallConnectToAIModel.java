/*
 * Connects an existing call to an AI endpoint by originating a new FS leg and bridging it to the
 * call. getView checks the call id, event id and the body's moduleName, projectName and provider,
 * then resolves the call's dialog, its domain and that domain's farm to get the outbound proxy. It
 * originates toward projectName@provider through that proxy on the call's FS and reads the new
 * channel uuid from the reply. It then parks the call if needed, tags it with the event id and
 * bridges the two channels. The pairing and a derived VCC call id are stored in the state dialog
 * table.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.ValidationManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Bridges an active call and an AI defined in the body
FE makes an Originate request to the FS and returns success/fail code
Issues the originate request, parks the call if needed, sends a bridge call to FS
Arguments:
        1. callid 			-- Call-id info to be sent
        2. eventId
        Following should be added to the body of the request
        a. Module Name
        b. Project Name
        c. Provider
        d. SIP headers (optional)
*/
public class CallConnectToAIModel {
    private String callid;
    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallConnectToAIModel.class);

    public CallConnectToAIModel(){ }

    public CallConnectToAIModel(String callid, String eventId){
        this.callid = callid;
        this.eventId = eventId;
    }

    public void setCallid(String callid){
        this.callid = callid;
    }
    public String getCallid(){
        return callid;
    }

    public void setEventId(String eventId){
        this.eventId = eventId;
    }
    public String getEventId(){
        return eventId;
    }

    /**
     * Required body entries moduleName, projectName and provider must be non-empty; an optional
     * sipHeaders map is rendered by FEManager.getSipHeaders. Returns 500 when a lookup or the
     * originate fails, else 200.
     */
    public ViewInterface getView(Map<String, Object> data) throws Exception {
        if(StringUtils.isEmpty(callid)  || StringUtils.isEmpty(eventId)){
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallConnectToAIModel","Cannot find the callid  or  eventid in CallConnectToAI api");
        }
        if (data == null || data.get("moduleName") == null || data.get("moduleName").toString().isEmpty()
                || data.get("projectName") == null ||  data.get("projectName").toString().isEmpty()
                || data.get("provider") == null ||  data.get("provider").toString().isEmpty()){
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallConnectToAIModel","Cannot find moduleName or projectName or provider parameters");
        }
        // All four values are spliced into the originate string, so each must pass
        // isValidOriginateValue, else 400.
        if (!ValidationManager.instance().isValidOriginateValue(eventId)
                || !ValidationManager.instance().isValidOriginateValue(data.get("moduleName").toString())
                || !ValidationManager.instance().isValidOriginateValue(data.get("projectName").toString())
                || !ValidationManager.instance().isValidOriginateValue(data.get("provider").toString())) {
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallConnectToAIModelInvalidParameter","Invalid eventid, moduleName, projectName or provider in CallConnectToAI api");
        }
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        // The dialog must have a channel uuid and an FS address, since every command below targets
        // them.
        if((callDialog == null || StringUtils.isEmpty(callDialog.getUuid()) || callDialog.getIpv4()==null) )
        {
            return new ResponseView(500, "Error getting the dialog details for the callid:", callid);
        }


        // Domain is found by call id and farm by domain uid; the farm's outbound proxy becomes
        // sip_route_uri on the new leg.
        ConfigDomain domain = ConfigDomainTable.instance().getByCallId(callid);
        if(domain == null || domain.getDomainUid() == null) {
            return new ResponseView(500, "Error getting the domain details for the callid:", callid);
        }

        ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
        if(farm == null || farm.getOutboundProxy() == null) {
            return new ResponseView(500, "Error getting the farm details for the callid:", callid);
        }
        String proxy = farm.getOutboundProxy();

        String aiUuid = null;
        // Used for both leg_progress_timeout and originate_timeout.
        int timeout = 300;
        // Example: provider "p1" and projectName "proj" give "FS_TO_AI_p1_proj", also reused in
        // the VCC call id.
        String callerId = "FS_TO_AI_" + data.get("provider") +"_"+ data.get("projectName");

        String cmd = "expand originate {";
        cmd += "leg_progress_timeout=" + timeout;
        cmd += ",originate_timeout=" + timeout;
        cmd += ",hangup_after_bridge=true";
        cmd += ",ignore_early_media=true";
        cmd += ",origination_caller_id_name="+callerId;
        cmd += ",origination_caller_id_number="+callerId;
        cmd += ",sip_route_uri=sip:"+proxy;
        cmd += ",curl_connect_timeout=" + ConfManager.instance().getCurlConnTimeout();
        cmd += ",curl_timeout=" + "5";
        cmd += ",playback_delimiter=|";
        cmd += ",playback_terminators=none";
        cmd += ",hangup_after_bridge=true";
        cmd += ",event_id="+eventId;
        cmd += ",backend_api="+"ai_connect";
        cmd += ",sip_h_X-UUI=true";

        //add module name to the originate header
        cmd = cmd + ",sip_h_Module_Name="+data.get("moduleName").toString();

        cmd += ",jitterbuffer_msec=120:200:20";





        //add sip headers
        if(data.get("sipHeaders") != null){
            // Extra SIP headers are appended inside the variable block, before the closing brace.
            cmd+=FEManager.instance().getSipHeaders((Map) data.get("sipHeaders"));
        }
        cmd += "}";
        cmd += "sofia/sipinterface/" + data.get("projectName").toString() +"@"+ data.get("provider") + " &park() ";


        // Sent to the call's FS; the second space-separated token of an OK reply is the AI leg's
        // uuid, trimmed before the bridge.
        String response = fsm.send(cmd,callDialog.getIpv4());
        if ( StringUtils.isNotBlank(response) && response.contains("OK")) {
            String[] tokens = response.split(" ");
            aiUuid = tokens[1];
            aiUuid.replace("\n","").replace("\r","");
        }

        if(aiUuid == null || aiUuid.isEmpty()) {
            return new ResponseView(500, "Error creating the call to  AI :", data.get("projectName").toString() +"@"+ data.get("provider"));

        }

        // A nonzero state parks the call through checkChannelStatus, after the AI leg already
        // exists.
        if(callDialog.getState() != 0){
            cmd = "uuid_transfer " + callDialog.getUuid() + " park inline";
            fsm.checkChannelStatus(callDialog.getUuid(), "park", cmd, callDialog.getIpv4(), false);
        }

        cmd = "uuid_setvar_multi " + callDialog.getUuid() + " current_eventid=" + eventId;
        fsm.runFSThread(cmd, callDialog.getIpv4(),null,false);

        //Bridge the call
        aiUuid = aiUuid.trim();
        cmd = "uuid_bridge " + aiUuid +" "+callDialog.getUuid();
        // Its reply is not inspected, so the response is 200 whenever the AI leg was created.
        fsm.runFSThread(cmd, callDialog.getIpv4(),null,true); // send to the anchor


        // success  request
        StateDialogTable.getInstance().updateBridgeUuid(aiUuid, callDialog.getUuid());
        // VCC call id is callerId, an underscore and the event id, e.g. "FS_TO_AI_p1_proj_ev7".
        StateDialogTable.getInstance().updateVccCallID(aiUuid, callerId +"_"+eventId );
        log.debug("CallConnectToAIModel returning 200OK");
        return new ResponseView(200, "Sent Originate request", "ESL request sent");

    }
}
