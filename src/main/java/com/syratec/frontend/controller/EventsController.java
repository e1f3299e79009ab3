package com.syratec.frontend.controller;

import com.syratec.frontend.db.tables.ConfigSipProviderErrorCodesTable;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEEnvManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.view.ResponseView;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to process the call events
 *
 */
@Controller
public class EventsController {
    private static final Logger logger = LoggerFactory.getLogger(EventsController.class);
    private static final String EVENT_PREFIX = "/event";

    /**
     * It is used to map the SIP code to VCC code
     */
    private String mapSipCodeToVccCode(int sipCode) {
        if(logger.isDebugEnabled())
            logger.debug("SIP CODE to look in the DB:" + sipCode);

        //If the value is not defined then return the unknownError
        if(sipCode < 0)
            return "UNKNOWN_ERROR";

        //Get the string from the POP DB
        String resultStr = ConfigSipProviderErrorCodesTable.instance().getResultString(sipCode);
        if (resultStr == null)
            resultStr = FEEnvManager.instance().getResultString(sipCode);
        //If resultStr is still null then return UNKNOWN_ERROR
        resultStr = (resultStr == null) ? "UNKNOWN_ERROR" : resultStr;

        return resultStr;
    }

    @RequestMapping(value = EVENT_PREFIX + "/{eventId}/user/{userId}/call/{callId:.+}/conference/" +
            "{confId}/{api}/name/{name}/status/{status}",
            method = RequestMethod.PUT)
    @ResponseBody
    public String eventhandler(@PathVariable("eventId") String eventId,
                               @PathVariable("userId") String userId,
                               @PathVariable("callId") String callId,
                               @PathVariable("confId") String confId,
                               @PathVariable("api") String api,
                               @PathVariable("name") String name,
                               @PathVariable("status") String status,
                               @RequestBody(required = false) Map<String, Object> map) throws Exception {
        MDC.put("tid", "|callId:" + callId + "|eventId:" + eventId);
        //An event sent without a body is taken as one with no fields
        if(map == null)
            map = new HashMap<>();

        if(logger.isInfoEnabled())
            logger.info("Event [name:" + map.get("name") + "]" + "[uuid: [" + map.get("uuid") + "]" + "[ipv4:" + map.get("ipv4"));

        if(map.get("name") != null && map.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP")) {

            //Clear the state kept for the hangup channel
            if(map.get("uuid") != null && !map.get("uuid").toString().isEmpty()) {
                //We need to clear the UUIDs for both bridged and HA given that this is the hangup event
                StateDialogTable.getInstance().deleteBridgeUuid(map.get("uuid").toString());
                StateDialogTable.getInstance().deleteHaUuid(map.get("uuid").toString());
                StateDialogTable.getInstance().deleteMonitorUuid(map.get("uuid").toString());

                if(logger.isDebugEnabled())
                    logger.debug("CHANNEL_HANGUP event processed for the POP uuid:" + map.get("uuid") + " clearing the stateDialog table");
                //Remove the entry from the statedialog table no-matter what the case
                StateDialogTable.getInstance().delete(map.get("uuid").toString());
            }

            int code = 0;
            //See if the event has sip code in it
            if(map.get("sip_code") != null && !map.get("sip_code").toString().isEmpty()) {
                code = Integer.parseInt(map.get("sip_code").toString());
            }
            //See if the you find a sip code you look in the DB
            if(code == 0 && map.get("cause") != null && !map.get("cause").toString().isEmpty()) {
                map.put("status", map.get("cause"));
            } else {
                map.put("status", mapSipCodeToVccCode(code));
            }
            //If no status is found then UNKNOWN_ERROR will be returned
            map.put("cause", map.get("status"));

            //Forward the event to the VCC URL if present
            if(map.get("vccUrl") != null && map.get("restUrl") != null) {
                String url = map.get("vccUrl").toString() + map.get("restUrl").toString();
                FEManager.instance().sendRequest(HttpMethod.PUT, url, map);
            }
        }

        //Clear the Bridge UUIDs from the database on unbridge
        if (map.get("name") != null && map.get("name").toString().equalsIgnoreCase("CHANNEL_UNBRIDGE") &&
                map.get("uuid") != null && !map.get("uuid").toString().isEmpty()) {
            //Check for the bridge_uuid
            if(map.get("bridge_uuid") != null && !map.get("bridge_uuid").toString().isEmpty()) {
                //Remove the bridge pairing from the DB
                StateDialogTable.getInstance().deleteBridgeUuidOfBothLegs(map.get("uuid").toString(), map.get("bridge_uuid").toString());
            }
            StateDialogTable.getInstance().deleteBridgeUuid(map.get("uuid").toString());
        }

        return FEManager.instance().parseJson(new ResponseView(200, "OK", "Event processed"));
    }

}
