/*
 * Bridges two existing calls, named by call id, by sending FS commands and recording the pairing
 * in the state dialog table. getView checks the ids and loads both dialogs. On a data center of
 * type 1, when both calls share a region that is not this node's region, it may forward the
 * request to that region's pop. Otherwise it parks channels whose state is nonzero and tags both
 * with the event id. It then uses one of three paths: a direct uuid_bridge when both calls share
 * an FS address, an originate carrying a Replaces header when the INVITE_WITH_REPLACES conditions
 * hold, or an originate of a new leg that is then bridged. On data center type 0, the two
 * non-Replaces paths also report the bridge over HTTP to the farm's backend VIP.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.ConfigFeatureTable;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEEnvManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.ValidationManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallBridgeModel {
    /**
     * Call id of the first call; its dialog supplies the FS address, region and domain used for
     * most commands in getView.
     */
    private String callid;
    /**
     * Call id of the call to be joined to the first one.
     */
    private String toCallid;
    /**
     * Written as current_eventid on both channels and spliced into originate strings, so it must
     * pass isValidOriginateValue.
     */
    private String eventId;
    static Logger log = LoggerFactory.getLogger(CallBridgeModel.class);

    /**
     * Every FS command in getView goes through this per-instance manager.
     */
    FSManager fsm = new FSManager();

    public CallBridgeModel(){ }

    /**
     * Argument order is callid, eventId, toCallid, which differs from the field order.
     */
    public CallBridgeModel(String callid, String eventId, String toCallid){
        this.callid = callid;
        this.toCallid = toCallid;
        this.eventId = eventId;
    }

    public void setCallid(String callid){
        this.callid = callid;
    }

    public String getCallid(){
        return callid;
    }

    public void setToCallid(String toCallid){
        this.toCallid = toCallid;
    }

    public String getToCallid(){
        return toCallid;
    }

    public void setEventId(String eventId){
        this.eventId = eventId;
    }

    public String getEventId(){
        return eventId;
    }

    /**
     * Reports missing ids (404) and an invalid event id (400) through
     * FEManager.throwExceptionModel. It returns a 500 ResponseView when a dialog or domain is not
     * found or FS answers with -ERR, the pop's response when the request is forwarded, and 200
     * otherwise.
     */
    public ViewInterface getView() throws ExceptionView {
        if(StringUtils.isEmpty(this.callid) || StringUtils.isEmpty(toCallid)  || StringUtils.isEmpty(this.eventId)){
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallBridgeModelCanNotFindCallId","Cannot find the callid  or toCallid or eventid in call bridge api");
        }
        if(!ValidationManager.instance().isValidOriginateValue(this.eventId)){
            FEManager.instance().throwExceptionModel(Level.WARN, 400, "CallBridgeModelInvalidEventId","Invalid eventid in call bridge api");
        }

        // get the from_to call id
        String cmd = null;
        String ret = null;

        // The first dialog is looked up by call id alone; a missing row or blank uuid ends the
        // request with 500 before any FS command is sent.
        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
        String fromTag = null;
        String toTag = null;
        if((callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty()) )
        {
            return new ResponseView(500, "CallBridgeModel Error getting the dialog details for the callid:", this.callid);
        }
        else
        {
            // Prefers the row for toCallid on the first call's FS address, and only if none is
            // found falls back to a lookup by call id alone.
            StateDialog toCallDialog = StateDialogTable.getInstance().getRowByCallidAndIpv4(toCallid, callDialog.getIpv4());
            if((toCallDialog == null || toCallDialog.getUuid() == null || toCallDialog.getUuid().isEmpty()) )
            {

                // Logs that no co-located row was found before the broader lookup.
                log.debug("CallBridgeModel getView() no call with callid:" + toCallid + " on FS:" + callDialog.getIpv4());
                toCallDialog = StateDialogTable.getInstance().getRowByCallid(toCallid);
                if(toCallDialog == null || StringUtils.isEmpty(toCallDialog.getUuid())){
                    return new ResponseView(500, "CallBridgeModel Error getting the dialog details for the callid:", toCallid);
                }
            }

            log.debug("CallBridgeModel getView() DB call uuid:" + callDialog.getUuid());
            log.debug("CallBridgeModel getView() DB call ipv4:" + callDialog.getIpv4());
            // Snapshots each dialog's region, channel uuid, FS address and state; a state of 0
            // skips the park step below.
            String call_region = callDialog.getRegion();
            String call_uuid = callDialog.getUuid();
            String call_ipv4 = callDialog.getIpv4();
            int call_state = callDialog.getState();

            log.debug("CallBridgeModel toCallDialog uuid:" + toCallDialog.getUuid());
            log.debug("CallBridgeModel toCallDialog ipv4:" + toCallDialog.getIpv4());
            String toCall_region = toCallDialog.getRegion();
            String toCall_uuid = toCallDialog.getUuid();
            String toCall_ipv4 = toCallDialog.getIpv4();
            int toCall_state = toCallDialog.getState();

            // Data center type 1: when both calls share a region other than this node's, the
            // request may be handed to that region.
            if(ConfManager.instance().getDataCenterType() == 1){
                // Both calls are in another region: forward the request to that region's pop
                if(toCall_region.contentEquals(call_region) && !toCall_region.contentEquals(ConfManager.instance().getRegion())){
                    // Domain resolution chain: domain uid first, then the dialog's SIP to-user as
                    // station user, station number and number. Each step runs only while no domain
                    // has been found and the to-user is non-empty and not "0".
                    ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
                    if(domain == null && callDialog.getSipToUser() != null &&
                            !callDialog.getSipToUser().toString().isEmpty() &&
                            !callDialog.getSipToUser().toString().contentEquals("0")){
                        domain =  ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
                    }

                    if(domain == null && callDialog.getSipToUser() != null &&
                            !callDialog.getSipToUser().toString().isEmpty() &&
                            !callDialog.getSipToUser().toString().contentEquals("0")){
                        domain =  ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
                    }
                    if(domain == null && callDialog.getSipToUser() != null &&
                            !callDialog.getSipToUser().toString().isEmpty() &&
                            !callDialog.getSipToUser().toString().contentEquals("0")){
                        domain =  ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
                    }

                    // With no domain, it cannot pick a pop, so it returns 500.
                    if(domain == null){
                        log.warn("CallBridgeModel Error getting domain for the callId:" + callDialog.getCallId());
                        return new ResponseView(500, "CallBridgeModel error getting the domain for the callid", this.callid);
                    }

                    // Only domains of type 1 are forwarded. For other types, execution falls
                    // through to the local bridge logic below, even though the calls are in
                    // another region.
                    if(domain.getType() == 1){
                        return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), toCall_region, this.callid, null);
                    }
                }
            }

            // A channel with a nonzero state is transferred to park inline through
            // checkChannelStatus before any bridge; state 0 skips this for that channel.
            if(call_state != 0){
                cmd = "uuid_transfer " + call_uuid + " park inline";
                fsm.checkChannelStatus(call_uuid, "park", cmd, call_ipv4, false);
            }

            if(toCall_state != 0){
                cmd = "uuid_transfer " + toCall_uuid + " park inline";
                fsm.checkChannelStatus(toCall_uuid, "park", cmd, toCall_ipv4, false);
            }

            // Tags each channel with the event id on its own FS address; the replies are not
            // checked.
            cmd = "uuid_setvar_multi " + call_uuid + " current_eventid=" + this.eventId;
            ret = fsm.runFSThread(cmd, call_ipv4,null,false);

            cmd = "uuid_setvar_multi " + toCall_uuid + " current_eventid=" + this.eventId;
            ret = fsm.runFSThread(cmd, toCall_ipv4,null,false);

            // Different FS addresses mean a leg is originated instead of the direct uuid_bridge
            // used in the else branch for calls on the same server.
            if(!toCall_ipv4.contentEquals(call_ipv4)){
                log.info("Call FS:"+call_ipv4+" toCall FS:"+toCall_ipv4);
                log.info("Call Region:"+call_region+" toCall Region:"+toCall_region);
                String toUser = toCallDialog.getSipToUser();
                // A to-user that is a station rules out the Replaces path.
                boolean isToUserStation = ConfigStationTable.instance().isStation(toUser);
                // Whether the domain has the INVITE_WITH_REPLACES feature enabled
                boolean featureEnabled = false;
                // The feature is read only on data center type 1 and only when the first dialog
                // has a domain uid. Otherwise it stays false, so type 0 always takes the plain
                // originate path.
                if (ConfManager.instance().getDataCenterType() == 1) {
                    if(StringUtils.isNotBlank(callDialog.getDomainUid())) {
                        featureEnabled =ConfigFeatureTable.getInstance().isFeatureEnabled(callDialog.getDomainUid(),"INVITE_WITH_REPLACES");

                    } else {
                        log.info("DomainUid is NULL, featureEnabled is set to false");
                    }

                }
                log.info("Feature :"+"INVITE_WITH_REPLACES"+" is "+(featureEnabled ? "enabled"
                        : "disabled"));

                // Replaces path requires the feature, both calls in this node's region, both
                // states nonzero and a non-station to-user. Example: feature on, both regions
                // equal to the local region, states 1 and 2, to-user not a station, takes this
                // path; either state being 0 sends the request to the else path.
                if(featureEnabled && toCall_region.contentEquals(call_region) && toCall_region.contentEquals(ConfManager.instance().getRegion())
                        && (toCall_state != 0 )
                        && (call_state != 0 ) && !isToUserStation ){

                    String bridge_uuid = null;
                    String xfer_uuid = null;
                    // These locals shadow the eventId and callid fields; in this branch both come
                    // from the second dialog, not from the request.
                    String eventId = null;
                    String api = null;
                    String ipv4 = null;
                    String callid = null;
                    String proxy = null;
                    ConfigFarm farm = null;
                    String callerId = null;


                    // Set bridge_uuid and xfer_uuid
                        bridge_uuid = call_uuid;
                        // The new leg reuses the second call's uuid as origination_uuid, so the
                        // originated channel takes that uuid on the first call's FS.
                        xfer_uuid = toCall_uuid;
                        callid = toCallDialog.getCallId();
                        eventId = toCallDialog.getEventId();
                        ipv4 = callDialog.getIpv4();
                        toUser = toCallDialog.getSipToUser();
                        toTag = toCallDialog.getToTag();
                        fromTag = toCallDialog.getFromTag();
                        // Proxy is the second dialog's contact host when present, else the
                        // outbound proxy of the farm for its domain.
                        String contactHost = toCallDialog.getContactHost();
                        if(contactHost != null && ! contactHost.isEmpty()){
                            proxy = contactHost;
                        } else {
                            farm = ConfigFarmTable.instance().getByDomainUid(toCallDialog.getDomainUid());
                            proxy = FEEnvManager.instance().getOutboundProxy(farm);
                        }

                        // Direction 0 gives backend_api dial with caller id xfer_outbound; any
                        // other direction gives inboundCall with xfer_inbound.
                        if(toCallDialog.getDirection()==0) {
                            api = "dial";
                            callerId = "xfer_outbound";
                        }
                        else {
                            api = "inboundCall";
                            callerId = "xfer_inbound";
                        }



                    // Marks the second call's channel with backend_api=fs_xfer on its own FS
                    // before it is replaced.
                    cmd = "uuid_setvar_multi " + xfer_uuid + " backend_api=fs_xfer";
                    ret = fsm.runFSThread(cmd, toCall_ipv4,null,false);
                    // The Replaces header carries the second dialog's call id and from/to tags.
                    // park_after_bridge=true with hangup_after_bridge=false keeps the leg alive
                    // after a bridge ends.
                    String originate_str = new StringBuilder()
                            .append("originate {")
                            .append("sip_h_Replaces=").append(callid)
                            .append(";from-tag=").append(fromTag)
                            .append(";to-tag=").append(toTag)
                            .append(",origination_uuid=").append(xfer_uuid)
                            .append(",sip_invite_call_id=").append(callid)
                            .append(",origination_caller_id_name=").append(callerId)
                            .append(",origination_caller_id_number=").append(callerId)
                            .append(",park_after_bridge=true")
                            .append(",hangup_after_bridge=false")
                            .append(",event_id=").append(eventId)
                            .append(",current_eventid=").append(eventId)
                            .append(",backend_api=").append(api)
                            .append(",curl_connect_timeout=").append(ConfManager.instance().getCurlConnTimeout())
                            .append(",curl_timeout=").append("5")
                            .append(",playback_delimiter=|")
                            .append(",playback_terminators=none")
                            .append(",").append("jitterbuffer_msec=120:200:20")
                            .append("}")
                            .append("sofia/sipinterface/").append(toUser).append("@").append(proxy)
                            .append(" &park()").toString();

                    // Sent to the first call's FS; this originate reply is not checked, only the
                    // bridge reply below.
                    ret = fsm.runFSThread(originate_str, ipv4,null,false);

                    cmd = "uuid_bridge " + bridge_uuid +" "+xfer_uuid;
                    ret = fsm.runFSThread(cmd, ipv4,null,false); // send to the anchor

                    // Only a reply containing -ERR fails the request; a blank reply counts as
                    // success.
                    if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
                        return new ResponseView(500, "Bridge request failed", "Error response from FS");
                    }
                    // Update the statedialog table with bridge and xfer uuids
                    StateDialogTable.getInstance().updateBridgeUuid(bridge_uuid, xfer_uuid);

                    log.debug("CallBridgeModel returning 200OK");
                    return new ResponseView(200, "Sent Originate request", "ESL request sent");
                }else {

                    String new_uuid = null;
                    // Originates a leg from the first call's FS to the to-user at the second
                    // call's FS address. The second call's uuid is the caller id name, backend_api
                    // is bridge, and hangup_after_bridge=true ends the leg with the bridge.
                    String originate_str = new StringBuilder()
                            .append("originate {")
                            .append("origination_caller_id_name=").append(toCallDialog.getUuid())
                            .append(",origination_caller_id_number='FS'")
                            .append(",hangup_after_bridge=true")
                            .append(",event_id=").append(this.eventId)
                            .append(",backend_api=bridge")
                            .append(",").append("jitterbuffer_msec=120:200:20")
                            .append("}")
                            .append("sofia/sipinterface/").append(toCallDialog.getSipToUser()).append("@").append(toCallDialog.getIpv4())
                            .append(" &park()").toString();


                    // send is used because its reply carries the new channel uuid. An OK reply is
                    // split on spaces and the second token is taken, e.g. "+OK abc-123\n" gives
                    // "abc-123\n", which is trimmed before use.
                    String response = fsm.send(originate_str, call_ipv4);
                    if (StringUtils.isNotBlank(response) && response.contains("OK")) {
                        String[] tokens = response.split(" ");
                        new_uuid = tokens[1];
                        new_uuid.replace("\n","").replace("\r","");
                    }


                    // No OK reply, or an empty token, means no leg was created, so it returns 500
                    // before any bridge is attempted.
                    if(StringUtils.isEmpty(new_uuid)) {
                        log.warn("new_uuid is null");
                        return new ResponseView(500, "CallBridge request failed", "incorrect response from FS");
                    }
                    new_uuid = new_uuid.trim();
                    // Bridges the first call to the new leg on the first call's FS.
                    cmd = "uuid_bridge " + call_uuid +" "+new_uuid;
                    ret = fsm.runFSThread(cmd, call_ipv4,null,false); // send to the anchor

                    if(StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
                        return new ResponseView(500, "CallBridge request failed", "Error response from FS");
                    }

                    String view = null;
                    // Data center type 0: resolves the domain with the same chain, then sends a
                    // GET to update_sip_dialog1 on the farm's backend VIP, port 8080. The new leg
                    // is sent as both bridge_uuid and ha_uuid. The reply is only logged and never
                    // changes the result.
                    if (ConfManager.instance().getDataCenterType() == 0) {
                        ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
                        if (domain == null && callDialog.getSipToUser() != null &&
                                !callDialog.getSipToUser().toString().isEmpty() &&
                                !callDialog.getSipToUser().toString().contentEquals("0")) {
                            domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
                        }

                        if (domain == null && callDialog.getSipToUser() != null &&
                                !callDialog.getSipToUser().toString().isEmpty() &&
                                !callDialog.getSipToUser().toString().contentEquals("0")) {
                            domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
                        }
                        if (domain == null && callDialog.getSipToUser() != null &&
                                !callDialog.getSipToUser().toString().isEmpty() &&
                                !callDialog.getSipToUser().toString().contentEquals("0")) {
                            domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
                        }


                        if (domain != null) {
                            // Get the farm
                            ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
                            if (farm != null && farm.getBeVip() != null) {
                                String queryString = "uuid=" + call_uuid +
                                        "&bridge_uuid=" + new_uuid +
                                        "&ha_uuid=" + new_uuid +
                                        "&region=" + ConfManager.instance().getRegion();
                                String url = new StringBuilder().append("http://").append(farm.getBeVip()).append(":8080/frontend/").append("/update_sip_dialog1").append("?").append(queryString).toString();
                                view = FEManager.instance().sendRequest(HttpMethod.GET, url, null);
                                logResponse(view);
                            }
                        }
                    }

                    // success request
                    StateDialogTable.getInstance().updateBridgeUuid(call_uuid, new_uuid);
                    // The new leg is recorded as both bridge and HA uuid of the first call.
                    StateDialogTable.getInstance().updateHaUuid(call_uuid, new_uuid);


                    // Waits the configured post-bridge delay before replying. An interrupt
                    // restores the thread's interrupt flag and still returns 200.
                    try {
                        log.info("Waiting for [" + ConfManager.instance().getPostBridgeDelay() +"] for the bridge to succssefuly create ");
                        Thread.sleep(ConfManager.instance().getPostBridgeDelay());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    log.debug("CallBridgeModel returning 200OK");
                    return new ResponseView(200, "Sent Originate request", "ESL request sent");
                }
            }
            else {
                String res = null;

                // Same FS address: the two existing channels are bridged directly, with no new
                // leg.
                cmd = "uuid_bridge " + call_uuid +" "+toCall_uuid;
                String resp = fsm.runFSThread(cmd, call_ipv4, null, false);
                if(StringUtils.isNotBlank(resp) && resp.contains("-ERR")){
                    return new ResponseView(500, "bridge request failed", "Error response from FS");
                }

                // Same backend notification as the originate path, but ha_uuid is sent empty
                // because no extra leg exists.
                if (ConfManager.instance().getDataCenterType() == 0) {
                    ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
                    if (domain == null && callDialog.getSipToUser() != null &&
                            !callDialog.getSipToUser().toString().isEmpty() &&
                            !callDialog.getSipToUser().toString().contentEquals("0")) {
                        domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
                    }

                    if (domain == null && callDialog.getSipToUser() != null &&
                            !callDialog.getSipToUser().toString().isEmpty() &&
                            !callDialog.getSipToUser().toString().contentEquals("0")) {
                        domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
                    }
                    if (domain == null && callDialog.getSipToUser() != null &&
                            !callDialog.getSipToUser().toString().isEmpty() &&
                            !callDialog.getSipToUser().toString().contentEquals("0")) {
                        domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
                    }

                    if(domain != null) {
                        // Get the farm
                        ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
                        if (farm != null && farm.getBeVip() != null) {
                            String queryString = "uuid=" + call_uuid +
                                    "&bridge_uuid=" + toCall_uuid +
                                    "&ha_uuid=" +
                                    "&region=" + ConfManager.instance().getRegion();
                            String url = new StringBuilder().append("http://").append(farm.getBeVip()).append(":8080/frontend/").append("/update_sip_dialog1").append("?").append(queryString).toString();
                            res = FEManager.instance().sendRequest(HttpMethod.GET, url, null);
                            logResponse(res);
                        }
                    }
                }

                // success request
                StateDialogTable.getInstance().updateBridgeUuid(call_uuid, toCall_uuid);
                log.debug("CallBridgeModel returning 200OK uuid bridge");
                return new ResponseView(200, "Sent Originate request", "ESL request sent");

            }


        }
    }

    /**
     * Only logs: a non-blank reply without -ERR counts as sent; a null, blank or -ERR reply is
     * logged as a failure with the reply appended.
     */
    private void logResponse(String res)
    {
        if(!StringUtils.isBlank(res) && !res.contains("-ERR")){
            log.info("Successfully sent updateStateDialog1 API request to US data center");
        } else {
            log.info("Unable to send updateStateDialog1 API request to US data center due to "+res);
        }
    }
}
