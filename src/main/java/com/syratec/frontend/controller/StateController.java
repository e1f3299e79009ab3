/*
 * Receives GET callbacks that record SIP call dialogs and SIP registrations, and answers each one
 * with a JSON status string. Every handler copies its request parameters into the Spring model
 * map, rewrites some user fields through FEManager.convertPlus, and fills a missing region from
 * ConfManager. It then calls one singleton table: StateDialogTable, StateRegistrationTable or
 * ConfigStationTable. The DBResultModel error code chooses between a 200 SUCCESS and a 500 ERROR
 * ResponseView, which FEManager.parseJson turns into the body. Dialog handlers first tag the
 * thread's logging context with the call id or uuid; two registration handlers share one path and
 * differ only in the parameters they demand.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigStation;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.db.tables.StateRegistrationTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.view.ResponseView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The handlers keep no instance fields besides the static logger, so each request works only on
 * its own parameters, its model map and the singletons it calls.
 */
@Controller
public class StateController {

    private static final Logger logger = LoggerFactory.getLogger(StateController.class);

    @RequestMapping(value = "/add_sip_early_dialog", method = RequestMethod.GET, params = {"ipv4", "call_id", "uuid", "state", "domain_uid", "user_uid", "direction", "sip_to_user"})
    public @ResponseBody
    String addEarlyStateDialog(@RequestParam(value = "ipv4") String ipv4,
                          @RequestParam(value = "call_id") String call_id,
                          @RequestParam(value = "uuid") String uuid,
                          @RequestParam(value = "hostname", required = false, defaultValue = "") String hostname,
                          @RequestParam(value = "state", required = false, defaultValue = "early") String state,
                          @RequestParam(value = "domain_uid", required = false, defaultValue = "") String domain_uid,
                          @RequestParam(value = "user_uid", required = false, defaultValue = "") String user_uid,
                          @RequestParam(value = "direction", required = false, defaultValue = "") String direction,
                          @RequestParam(value = "sip_to_user", required = false, defaultValue = "") String sip_to_user,
                          @RequestParam(value = "region", required = false, defaultValue = "") String region,
                          Map<String, String> data, HttpServletRequest request) throws Exception {
        // Sets the MDC key tid, for example "|callId:abc123", so a logging pattern that prints tid
        // can group this request's log lines together.
        MDC.put("tid", "|callId:" + call_id);
        // sip_to_user goes through convertPlus before it is stored, so the table receives the
        // converted form rather than the raw query value.
        sip_to_user = FEManager.instance().convertPlus(sip_to_user);
        // data is the request's model map. Here it only gathers the values, so the checks, the
        // debug log and the table call all read them from one place.
        data.put("ipv4", ipv4);
        // hostname is trimmed, so " fs01 " is stored as "fs01"; the other fields keep their
        // spacing as sent.
        data.put("hostname", hostname.trim());
        data.put("call_id", call_id);
        data.put("uuid", uuid);
        data.put("state", state);
        data.put("domain_uid", domain_uid);
        data.put("user_uid", user_uid);
        data.put("direction", direction);
        data.put("sip_to_user", sip_to_user);


        // A region from the request wins. An empty region, which is also what an absent region
        // becomes through defaultValue, takes the configured region from ConfManager instead.
        if (region != null && !region.isEmpty())
        {
            data.put("region", region);
        }
        else
        {
            data.put("region", ConfManager.instance().getRegion());
        }
        if (data.get("call_id") == null ||
                data.get("uuid") == null ||
                data.get("ipv4") == null) {

            logger.warn("frontend StateDialogAddModel invalid params");
            data.put("result", "-1");
            return "StateResultView";
        }

        // The guard keeps the string concatenation from running when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("addEarlyStateDialog call_id:" + data.get("call_id") + ", ipv4:" + data.get("ipv4") + ", hostname:" + data.get("hostname") + ", uuid:" + data.get("uuid"));
        }

        // Ten values are passed in the order ipv4, hostname, call_id, uuid, state, domain_uid,
        // user_uid, direction, sip_to_user, region. This order must track addEarly's signature,
        // since all of them are plain strings and a swap would still compile.
        DBResultModel ret = StateDialogTable.getInstance().addEarly(
                data.get("ipv4"),
                data.get("hostname"),
                data.get("call_id"),
                data.get("uuid"),
                data.get("state"),
                data.get("domain_uid"),
                data.get("user_uid"),
                data.get("direction"),
                data.get("sip_to_user"),
                data.get("region")
        );

        // Error code 0 is the only success. Any other code, for example 1, falls through to the
        // ERROR reply below.
        if (ret.getErrorCode() == 0L) {
            logger.debug("frontend StateDialogAddModel returning 200OK");
            // return success
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_OK, "SUCCESS", "SUCCESS"));
        }

        // default return error
        logger.warn("frontend StateDialogAddModel returning error");
        // The 500 and ERROR travel only inside the JSON body built from ResponseView; nothing in
        // this handler sets the servlet response status.
        return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
    }

    /**
     * Routing requires all twenty-one listed names to be present, though only the bound ones are
     * read. Values such as sip_to_host or presence_data must appear in the query but are not used
     * by this handler.
     */
    @RequestMapping(value = "/update_sip_dialog", method = RequestMethod.GET, params = {"ipv4", "call_id", "uuid",  "sip_to_user", "sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag", "contact_user", "contact_host", "state", "direction", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"})
    public @ResponseBody
    String updateStateDialog(@RequestParam(value = "ipv4") String ipv4,
                           @RequestParam(value = "call_id") String call_id,
                           @RequestParam(value = "uuid") String uuid,
                           @RequestParam(value = "sip_to_user", required = false, defaultValue = "") String sip_to_user,
                           @RequestParam(value = "sip_from_user", required = false, defaultValue = "") String sip_from_user,
                           @RequestParam(value = "contact_user", required = false, defaultValue = "") String contact_user,
                           @RequestParam(value = "state", required = false, defaultValue = "") String state,
                           @RequestParam(value = "direction", required = false, defaultValue = "") String direction,
                           @RequestParam(value = "contact", required = false, defaultValue = "") String contact,
                           @RequestParam(value = "region", required = false, defaultValue = "") String region,
                           Map<String, String> data, HttpServletRequest request) throws Exception {
        // Same MDC tagging as the early-dialog handler, keyed by the call id.
        MDC.put("tid", "|callId:" + call_id);
        // All three user fields go through convertPlus, just as addStateDialog does, so an update
        // writes values in the same form as the original insert.
        sip_to_user = FEManager.instance().convertPlus(sip_to_user);
        sip_from_user = FEManager.instance().convertPlus(sip_from_user);
        contact_user = FEManager.instance().convertPlus(contact_user);
        data.put("ipv4", ipv4);
        data.put("call_id", call_id);
        data.put("uuid", uuid);
        data.put("sip_to_user", sip_to_user);
        data.put("sip_from_user", sip_from_user);
        data.put("contact_user", contact_user);
        data.put("state", state);
        data.put("direction", direction);
        data.put("contact", contact);

        if (region != null && !region.isEmpty())
        {
            data.put("region", region);
        }
        else
        {
            data.put("region", ConfManager.instance().getRegion());
        }
        if (data.get("contact") == null ||
                data.get("state") == null ||
                data.get("direction") == null) {

            logger.warn("frontend StateDialogAddModel invalid params");
            data.put("result", "-1");
            return "StateResultView";
        }

        if (logger.isDebugEnabled()) {
            logger.debug("updateStateDialog username:" + data.get("sip_to_user") + ", contact:" + data.get("contact") + ", uuid:" + data.get("uuid"));
        }

        // Nine positional strings are passed, and their order must track update's signature.
        // Unlike add, no hostname or domain_uid is sent.
        DBResultModel ret = StateDialogTable.getInstance().update(
                data.get("ipv4"),
                data.get("call_id"),
                data.get("uuid"),
                data.get("sip_to_user"),
                data.get("sip_from_user"),
                data.get("contact_user"),
                data.get("state"),
                data.get("direction"),
                data.get("contact")
        );

        // As above, only error code 0 yields SUCCESS. The table's failure detail is not passed on;
        // the body just says ERROR.
        if (ret.getErrorCode() == 0L) {
            logger.debug("frontend StateDialogAddModel returning OK");
            // return success
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_OK, "SUCCESS", "SUCCESS"));
        }

        // default return error
        logger.warn("frontend StateDialogAddModel returning error");
        return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
    }

    /**
     * uuid, bridge_uuid, ha_uuid and region must all be present in the query. A present but empty
     * bridge_uuid or ha_uuid is bound as "".
     */
    @RequestMapping(value = "/update_sip_dialog1", method = RequestMethod.GET, params = {"uuid", "bridge_uuid", "ha_uuid", "region"})
    public @ResponseBody
    String updateStateDialogBridge(@RequestParam(value = "uuid") String uuid,
                             @RequestParam(value = "bridge_uuid", required = false, defaultValue = "") String bridge_uuid,
                             @RequestParam(value = "ha_uuid", required = false, defaultValue = "") String ha_uuid,
                             @RequestParam(value = "region", required = false, defaultValue = "") String region,
                             Map<String, String> data, HttpServletRequest request) throws Exception {
        // This request carries no call_id, so its log lines are tagged "|uuid:..." instead.
        MDC.put("tid", "|uuid:" + uuid);
        data.put("uuid", uuid);
        data.put("bridge_uuid", bridge_uuid);
        data.put("ha_uuid", ha_uuid);
        // Unlike the other dialog handlers, region is stored exactly as given, without the
        // ConfManager fallback.
        data.put("region", region);


        if (logger.isDebugEnabled()) {
            logger.debug("updateStateDialog1 uuid:" + data.get("uuid") + ", bridge_uuid:" + data.get("bridge_uuid") + ", ha_uuid:" + data.get("ha_uuid"));
        }

        // Only the three uuids reach the table.
        DBResultModel ret = StateDialogTable.getInstance().updateBridge(
                data.get("uuid"),
                data.get("bridge_uuid"),
                data.get("ha_uuid")
        );

        // Only this handler also treats a null result as an error, so a missing DBResultModel
        // gives the ERROR body instead of a NullPointerException.
        if (ret != null && ret.getErrorCode() == 0L) {
            logger.debug("frontend updateStateDialog1 returning OK");
            // return success
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_OK, "SUCCESS", "SUCCESS"));
        }

        // default return error
        logger.warn("frontend updateStateDialog1 returning error");
        return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
    }


    /**
     * This mapping uses the same twenty-one required names as /update_sip_dialog, so Spring tells
     * the two apart by path alone. Beyond what the update handler stores, it also stores hostname
     * and domain_uid.
     */
    @RequestMapping(value = "/add_sip_dialog", method = RequestMethod.GET, params = {"ipv4", "call_id", "uuid",  "sip_to_user", "sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag", "contact_user", "contact_host", "state", "direction", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"})
    public @ResponseBody
    String addStateDialog(@RequestParam(value = "ipv4") String ipv4,
                          @RequestParam(value = "call_id") String call_id,
                          @RequestParam(value = "uuid") String uuid,
                          @RequestParam(value = "hostname", required = false, defaultValue = "") String hostname,
                          @RequestParam(value = "sip_to_user", required = false, defaultValue = "") String sip_to_user,
                          @RequestParam(value = "sip_from_user", required = false, defaultValue = "") String sip_from_user,
                          @RequestParam(value = "contact_user", required = false, defaultValue = "") String contact_user,
                          @RequestParam(value = "state", required = false, defaultValue = "") String state,
                          @RequestParam(value = "direction", required = false, defaultValue = "") String direction,
                          @RequestParam(value = "contact", required = false, defaultValue = "") String contact,
                          @RequestParam(value = "region", required = false, defaultValue = "") String region,
                          @RequestParam(value = "domain_uid", required = false, defaultValue = "") String domain_uid,
                          Map<String, String> data, HttpServletRequest request) throws Exception {
        MDC.put("tid", "|callId:" + call_id);
        sip_to_user = FEManager.instance().convertPlus(sip_to_user);
        sip_from_user = FEManager.instance().convertPlus(sip_from_user);
        contact_user = FEManager.instance().convertPlus(contact_user);
        data.put("ipv4", ipv4);
        // Same trimming as in the early-dialog handler: " fs01 " becomes "fs01".
        data.put("hostname", hostname.trim());
        data.put("call_id", call_id);
        data.put("uuid", uuid);
        data.put("sip_to_user", sip_to_user);
        data.put("sip_from_user", sip_from_user);
        data.put("contact_user", contact_user);
        data.put("state", state);
        data.put("direction", direction);
        data.put("contact", contact);
        // Same region rule as the other add handler: a non-empty request value wins, otherwise
        // ConfManager supplies it.
        if (region != null && !region.isEmpty())
        {
            data.put("region", region);
        }
        else
        {
            data.put("region", ConfManager.instance().getRegion());
        }
        data.put("contact", contact);
        data.put("domain_uid", domain_uid);
        if (data.get("contact") == null ||
                data.get("state") == null ||
                data.get("direction") == null) {

            logger.warn("frontend StateDialogAddModel invalid params");
            data.put("result", "-1");
            return "StateResultView";
        }

        if (logger.isDebugEnabled()) {
            logger.debug("frontend StateDialogAddModel callid:" + data.get("call_id") + ", uuid:" + data.get("uuid"));
        }

        // contact and region are trimmed only here, at the call. The model keeps the untrimmed
        // contact, while the table gets, for example, "sip:100@host" from " sip:100@host ". A
        // configured region is trimmed the same way.
        DBResultModel response = StateDialogTable.getInstance().add(
                data.get("ipv4"),
                data.get("hostname"),
                data.get("call_id"),
                data.get("uuid"),
                data.get("sip_to_user"),
                data.get("sip_from_user"),
                data.get("contact_user"),
                data.get("state"),
                data.get("direction"),
                data.get("contact").trim(),
                data.get("region").trim(),
                data.get("domain_uid")
        );

        // Same rule as the other dialog handlers: only error code 0 gives SUCCESS.
        if (response.getErrorCode() == 0L) {
            logger.debug("frontend StateDialogAddModel returning OK");
            // return success
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_OK, "SUCCESS", "SUCCESS"));
        }

        // default return error
        logger.warn("frontend StateDialogAddModel returning error");
        return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
    }

    /**
     * This mapping shares /modify_registration with deleteStateRegistration. Spring prefers the
     * mapping whose params condition has more expressions, so a query carrying all twenty-four
     * names, status and user_agent included, lands here. A query with only sip_user, sip_host,
     * expires and contact goes to the delete handler.
     */
    @RequestMapping(value = "/modify_registration", method = RequestMethod.GET, params = {"call_id", "sip_user", "sip_host", "presence_hosts", "contact", "status", "rpid", "expires", "user_agent", "server_user", "server_host", "profile_name", "hostname", "network_ip", "network_port", "uac_ip", "uac_port", "sip_username", "sip_realm", "mwi_user", "mwi_host", "orig_server_host", "orig_hostname", "sub_host"})
    public @ResponseBody
    String addStateRegistration(@RequestParam(value = "sip_user") String username,
                           @RequestParam(value = "contact") String contact,
                           @RequestParam(value = "expires") String expires,
                           @RequestParam(value = "network_ip", required = false, defaultValue = "") String network_ip,
                           @RequestParam(value = "network_port", required = false, defaultValue = "") String network_port,
                           @RequestParam(value = "uac_ip", required = false, defaultValue = "") String uac_ip,
                           @RequestParam(value = "uac_port", required = false, defaultValue = "") String uac_port,
                           Map<String, String> data, HttpServletRequest request) throws Exception {

        String[] contacts = contact.split(" ");
        int len = contacts.length;

        data.put("username", username);
        data.put("contact", contacts[len - 1]);
        data.put("expires", expires);
        // network_ip and network_port are stored under the keys ip and port, which are the keys
        // the add call below reads.
        data.put("ip", network_ip);
        data.put("port", network_port);
        data.put("uac_ip", uac_ip);
        data.put("uac_port", uac_port);

        if (logger.isDebugEnabled()) {
            logger.debug("addStateRegistration username:" + data.get("username") + ", contact:" + data.get("contact") + ", expires:" + data.get("expires"));
        }

        if (data.get("contact") == null ||
                data.get("username") == null) {

            logger.warn("frontend StateRegistrationAddModel invalid params");
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
        }

        // delete all registrations for this username
        StateRegistrationTable.getInstance().delete(
                data.get("username")
        );

        // get stationId for username
        ConfigStation station = ConfigStationTable.instance().getByUsername(data.get("username"));
        // The station lookup runs after the delete. If getByUsername or this line throws, the
        // earlier registrations are already deleted and nothing here restores them. String.valueOf
        // turns the station id into the string form passed to add.
        String stationId = String.valueOf(station.getStationId());
        // create new registration
        DBResultModel ret = StateRegistrationTable.getInstance().add(
                stationId,
                data.get("username"),
                data.get("contact"),
                data.get("expires"),
                data.get("ip"),
                data.get("port"),
                data.get("uac_ip"),
                data.get("uac_port")
        );

        // Only error code 0 counts as a stored registration.
        if (ret.getErrorCode() == 0L) {
            logger.debug("frontend StateRegistrationAddModel returning OK");
            // return success
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_OK, "SUCCESS", "SUCCESS"));
        }
        // Reached when add reports a nonzero code. The earlier rows for this username were deleted
        // above regardless of this outcome.
        logger.warn("frontend StateRegistrationAddModel returning error");
        return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
    }

    /**
     * This mapping demands only four names, a subset of the add mapping's list, so it serves
     * requests that lack the other twenty.
     */
    @RequestMapping(value = "/modify_registration", method = RequestMethod.GET, params = {"sip_user", "sip_host", "expires", "contact"})
    public @ResponseBody
    String deleteStateRegistration(@RequestParam(value = "sip_user") String username,
                              @RequestParam(value = "contact") String contact,
                              @RequestParam(value = "expires") String expires,
                              @RequestParam(value = "network_ip", required = false, defaultValue = "") String network_ip,
                              @RequestParam(value = "network_port", required = false, defaultValue = "") String network_port,
                              @RequestParam(value = "uac_ip", required = false, defaultValue = "") String uac_ip,
                              @RequestParam(value = "uac_port", required = false, defaultValue = "") String uac_port,
                              Map<String, String> data, HttpServletRequest request) throws Exception {

        // Same last-token split as the add handler, including the exception on a contact made only
        // of spaces.
        String[] contacts = contact.split(" ");
        int len = contacts.length;

        data.put("username", username);
        // The model gets the same fields as in the add handler, so the debug line below prints the
        // same contact form.
        data.put("contact", contacts[len - 1]);
        data.put("expires", expires);
        data.put("ip", network_ip);
        data.put("port", network_port);
        data.put("uac_ip", uac_ip);
        data.put("uac_port", uac_port);

        if (logger.isDebugEnabled()) {
            logger.debug("deleteStateRegistration username:" + data.get("username") + ", contact:" + data.get("contact") + ", expires:" + data.get("expires"));
        }

        if (data.get("contact") == null ||
                data.get("username") == null) {

            logger.warn("frontend StateRegistrationDeleteModel invalid params");
            return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR", "ERROR"));
        }

        // delete all registrations for this username
        StateRegistrationTable.getInstance().delete(
                data.get("username")
        );

        // delete's return value is not examined, so once it returns without throwing the reply is
        // always SUCCESS.
        logger.debug("frontend StateRegistrationDeleteModel returning OK");
        // return success
        return FEManager.instance().parseJson(new ResponseView(HttpServletResponse.SC_OK, "SUCCESS", "SUCCESS"));
    }
}
