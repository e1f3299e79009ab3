/*
 * Tests the station API: creating, reading and deleting softphone and gateway stations, and the
 * connect and monitor actions that turn into commands for the switch hosts. Stations are created
 * over HTTP, while registrations and call legs are reported through the same callbacks
 * StateControllerTest uses, so the dialogs, registrations and ConfigStation rows read by the
 * actions are set up as they would be in use. The commands sent are read from the recording object
 * fs: monitor commands are checked right after the reply, while connect sends its originate from
 * another thread, so awaitCommand polls for it. fs.clear is called before a later connect so that
 * an earlier originate with the same opening text cannot be matched again.
 */
package com.syratec.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class StationControllerTest extends WebTestBase {

    /**
     * Base path of the station API; the station id and any action are appended to it.
     */
    private static final String STATION = "/rs/svc/station/";

    @Test
    public void postGetDeleteStation() throws Exception {
        addFarmAndDomain();
        JsonNode reply = call(post(STATION + "st1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"sipUsername\":1001,\"ha1\":\"abc\"}"), 200);
        assertEquals("Successfully added station", reply.get("response").asText());
        Map<String, Object> row = jdbc.queryForMap("SELECT s.* FROM ConfigStation s JOIN ConfigDomain d"
                + " ON d.domainId = s.domainId WHERE s.stationUid = 'st1' AND d.domainUid = 'dom1'");
        assertEquals(1001L, ((Number) row.get("username")).longValue());
        // A station created from a SIP username and ha1 is stored as type 3, with SCL as primary
        // region though the body gave none.
        assertEquals(3, ((Number) row.get("type")).intValue());
        assertEquals("SCL", row.get("primaryRegion"));

        reply = call(get(STATION + "st1"), 200);
        assertEquals("st1", reply.get("stationId").asText());
        // The GET reply gives the stationUid back as stationId and the stored username as
        // sipUsername.
        assertEquals(1001L, reply.get("sipUsername").asLong());

        reply = call(delete(STATION + "st1"), 200);
        assertEquals("Successfully deleted the station", reply.get("response").asText());
        assertEquals(0, count("SELECT COUNT(*) FROM ConfigStation"));
    }

    @Test
    public void stationRulesAndErrors() throws Exception {
        addFarmAndDomain();
        // An unknown domain is refused and nothing is stored.
        JsonNode reply = call(post(STATION + "st1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"nodomain\",\"sipUsername\":1001,\"ha1\":\"abc\"}"), 500);
        // The error code is returned in responseMessage, while the HTTP status is 500.
        assertEquals("Error code:2400021", reply.get("responseMessage").asText());
        assertEquals(0, count("SELECT COUNT(*) FROM ConfigStation"));

        // Re-adding a SIP username under another station id replaces the earlier station.
        softphone("st1", 1001);
        // Both bodies carry username 1001, so the second add removes st1 and only st2 remains.
        softphone("st2", 1001);
        assertEquals(Arrays.asList("st2"), jdbc.queryForList("SELECT stationUid FROM ConfigStation", String.class));

        // A gateway keeps its uri and stores no username or regions.
        gateway("gw1", "gw@10.1.1.1");
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM ConfigStation WHERE stationUid = 'gw1'");
        // A station created with stationType gateway is stored as type 1; the username and primary
        // region stay NULL.
        assertEquals(1, ((Number) row.get("type")).intValue());
        assertEquals("gw@10.1.1.1", row.get("uri"));
        assertNull(row.get("username"));
        assertNull(row.get("primaryRegion"));

        // Unknown stations.
        reply = call(get(STATION + "nost"), 500);
        assertEquals("Error code:2400002", reply.get("responseMessage").asText());
        reply = call(delete(STATION + "nost"), 404);
        assertEquals("StationDeleteCanNotFindStationId", reply.get("response").asText());

        // A password that is too long is refused without being shown.
        String password = "pw345678901234567890123456789012345678901234567890x";
        reply = call(post(STATION + "st3").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"sipUsername\":1003,\"password\":\"" + password + "\"}"), 500);
        assertEquals("Error code:2400022", reply.get("responseMessage").asText());
        // The reply text must not contain the password anywhere; the whole reply is passed as the
        // failure message.
        assertTrue(reply.toString(), !reply.toString().contains(password));
    }

    @Test
    public void refusedReAddKeepsTheStation() throws Exception {
        addFarmAndDomain();
        gateway("gw1", "gw@10.1.1.1");
        // A re-add that fails validation leaves the station as it was.
        JsonNode reply = call(post(STATION + "gw1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"stationType\":\"Gateway\",\"uri\":\"gw@10.1.1.2\"}"), 500);
        // stationType "Gateway" with a capital G is refused with 2400008, while lowercase gateway
        // is accepted elsewhere in these tests.
        assertEquals("Error code:2400008", reply.get("responseMessage").asText());
        reply = call(post(STATION + "gw1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"stationType\":\"gateway\"}"), 500);
        // A gateway body with no uri is refused with 2400014.
        assertEquals("Error code:2400014", reply.get("responseMessage").asText());
        // After both refusals the table still holds only the first uri, so a failed re-add does
        // not remove the existing station.
        assertEquals(Arrays.asList("gw@10.1.1.1"), jdbc.queryForList("SELECT uri FROM ConfigStation", String.class));

        // A valid re-add replaces it.
        gateway("gw1", "gw@10.1.1.2");
        assertEquals(Arrays.asList("gw@10.1.1.2"), jdbc.queryForList("SELECT uri FROM ConfigStation", String.class));
    }

    @Test
    public void connectOriginatesToSoftphone() throws Exception {
        addFarmAndDomain();
        softphone("st1", 1001);

        JsonNode reply = call(put(STATION + "st1/event/ev1/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{}"), 200);
        // The reply confirms only that an originate request was sent; the command itself is read
        // from fs.
        assertEquals(200, reply.get("httpResponseCode").asInt());
        assertEquals("Sent Originate request", reply.get("response").asText());

        // With no feature rows the agent is reached through the agent gateways by its SIP username.
        String cmd = awaitCommand("127.0.0.1 expand originate {");
        assertTrue(cmd, cmd.contains(",vcc_url=http://127.0.0.1:8090/vcc,domain_uid=dom1,station_id=st1,"
                + "backend_api=connect,event_id=ev1,"));
        // The caller id number in the command was not in the request body.
        assertTrue(cmd, cmd.contains("origination_caller_id_number='+18001231234'"));
        // With no feature rows the dial string is a gateway list looked up on the switch, ending
        // with the SIP username 1001 and the park application.
        assertTrue(cmd, cmd.endsWith(",X-Sender=FVS}sofia/gateway/${distributor agent-gateways"
                + " ${sofia profile sipinterface gwlist down}}/1001 &park()"));
    }

    @Test
    public void connectByStationTypeAndErrors() throws Exception {
        addFarmAndDomain();
        // Disabling this feature for dom1 switches a softphone connect from the gateway route to
        // the registered contact.
        call(put("/rs/svc/feature/PROXY_FOR_AGENT_CONNECT/domain/dom1/disable"), 200);
        // Without the proxy feature a softphone is called at its registered contact.
        softphone("st1", 1001);
        register(1001, "\"1001\" <sip:1001@10.0.0.5:5060>");
        call(put(STATION + "st1/event/ev1/connect").contentType(MediaType.APPLICATION_JSON).content("{}"), 200);
        String cmd = awaitCommand("127.0.0.1 expand originate {");
        // The contact is dialled exactly as stored, angle brackets included, through the
        // sipinterface profile.
        assertTrue(cmd, cmd.endsWith(",after_recovery_app=park}sofia/sipinterface/<sip:1001@10.0.0.5:5060> &park()"));

        // A gateway is dialled at its uri through the SBC zone, with the caller's values from the body.
        fs.clear();
        gateway("gw1", "gw@10.1.1.1");
        call(put(STATION + "gw1/event/ev2/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ani\":\"5551234\",\"uuid\":\"u-gw\",\"vccCallID\":\"vc9\",\"timeout\":\"30000\"}"), 200);
        // The ani from the body becomes the first variable, the caller id name, which lets this
        // longer prefix pick out the gateway originate.
        cmd = awaitCommand("127.0.0.1 expand originate {origination_caller_id_name=5551234,");
        // The uuid and vccCallID from the body become origination_uuid and vcc_call_id;
        // sip_route_uri points at 127.0.0.1.
        assertTrue(cmd, cmd.contains(",origination_uuid=u-gw,vcc_call_id=vc9,sip_route_uri=sip:127.0.0.1,"));
        // The body timeout is in milliseconds and the variables in seconds: 30000 / 1000 = 30 for
        // both timeouts.
        assertTrue(cmd, cmd.contains(",leg_progress_timeout=30,bridge_answer_timeout=30,"));
        assertTrue(cmd, cmd.endsWith("}sofia/sipinterface/gw@10.1.1.1 &park()"));

        // A softphone that never registered has no contact to call.
        fs.clear();
        softphone("st2", 1002);
        // st2 never registered, so without the gateway route there is no contact to dial and the
        // connect fails with 500.
        JsonNode reply = call(put(STATION + "st2/event/ev1/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{}"), 500);
        assertEquals("Error getting the uri or the contact for the stationId", reply.get("response").asText());

        // An unknown station on connect answers 404 with a name in response, not an error code.
        reply = call(put(STATION + "nost/event/ev1/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{}"), 404);
        assertEquals("StationConnectCanNotFindStationId", reply.get("response").asText());
        // The originate would come from another thread, so waiting 300 ms before checking for no
        // commands gives a stray one time to appear.
        Thread.sleep(300);
        assertEquals(0, fs.commands().size());
    }

    @Test
    public void connectRefusesValuesThatSplitTheOriginateAndServesStationWithoutPrimaryRegion() throws Exception {
        addFarmAndDomain();
        softphone("st1", 1001);
        // A comma in the event id or in a body value would add variables to the originate.
        JsonNode reply = call(put(STATION + "st1/event/ev,1/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{}"), 404);
        assertEquals("StationConnectInvalidEventId", reply.get("response").asText());
        // A comma in a body value is refused with 400 and a message naming the field.
        reply = call(put(STATION + "st1/event/ev1/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ani\":\"5551234,hangup_after_bridge=true\"}"), 400);
        assertEquals("Invalid ani in station connect api", reply.get("responseMessage").asText());
        Thread.sleep(300);
        assertEquals(0, fs.commands().size());

        // A softphone with no primary region is served by its backup region, the farm's own.
        jdbc.update("UPDATE ConfigStation SET primaryRegion = NULL WHERE stationUid = 'st1'");
        call(put(STATION + "st1/event/ev1/connect").contentType(MediaType.APPLICATION_JSON)
                .content("{\"vccUrl\":\"http://127.0.0.1:8090/vcc2\"}"), 200);
        // The body's vccUrl replaces the default vcc_url in the originate.
        assertTrue(awaitCommand("127.0.0.1 expand originate {").contains(",vcc_url=http://127.0.0.1:8090/vcc2,"));
    }

    @Test
    public void silentMonitorAcrossHostsThenStop() throws Exception {
        addFarmAndDomain();
        softphone("sup", 2001);
        softphone("agent", 2002);
        dialog("127.0.0.1", "sup-uuid", "2001");
        dialog("127.0.0.2", "agent-uuid", "2002");

        JsonNode reply = call(put(STATION + "sup/event/ev1/monitor/agent/type/SILENT"), 200);
        assertEquals(200, reply.get("httpResponseCode").asInt());
        List<String> cmds = fs.commands();
        // Monitor commands are sent before the reply returns, so they can be counted at once: two
        // setvars, one originate, one bridge.
        assertEquals(4, cmds.size());
        // Both legs are first tagged with the event id, each on its own host.
        assertEquals("127.0.0.1 uuid_setvar_multi sup-uuid current_eventid=ev1", cmds.get(0));
        assertEquals("127.0.0.2 uuid_setvar_multi agent-uuid current_eventid=ev1", cmds.get(1));
        // The leg to the agent's host is made on the supervisor's host (the comma after
        // the jitter buffer value keeps call_type intact).
        assertEquals("127.0.0.1 originate {sip_from_uri='FS_Monitor',origination_caller_id_name='FS_monitor',"
                + "origination_caller_id_number='FS_monitor',hangup_after_bridge=true,"
                + "jitterbuffer_msec=120:200:20,call_type=monitor,event_id=ev1,backend_api=monitor}"
                + "sofia/sipinterface/2002@127.0.0.2 &park()", cmds.get(2));
        // The supervisor's channel is bridged to a new leg whose uuid is made per request, so only
        // its 36-character form is checked.
        assertTrue(cmds.get(3), cmds.get(3).matches("127\\.0\\.0\\.1 uuid_bridge sup-uuid [0-9a-f-]{36} inline"));
        // The supervisor's row holds the monitored uuid and mode 1 for SILENT, as uuid|mode.
        assertEquals("agent-uuid|1", monitorState("sup-uuid"));

        fs.clear();
        reply = call(put(STATION + "sup/event/ev2/stopMonitor/agent"), 200);
        assertEquals("Sent ESL request", reply.get("response").asText());
        // Stopping tags both legs with the new event id, then parks the supervisor's channel; no
        // command goes to the agent's leg beyond its setvar.
        assertEquals(Arrays.asList("127.0.0.1 uuid_setvar_multi sup-uuid current_eventid=ev2",
                "127.0.0.2 uuid_setvar_multi agent-uuid current_eventid=ev2",
                "127.0.0.1 uuid_transfer sup-uuid park inline"), fs.commands());
        // Stop clears the monitor uuid (shown as null) and sets mode 0.
        assertEquals("null|0", monitorState("sup-uuid"));
    }

    @Test
    public void monitorModesOnOneHost() throws Exception {
        addFarmAndDomain();
        softphone("sup", 2001);
        softphone("agent", 2002);
        softphone("idle", 2003);
        dialog("127.0.0.1", "sup-uuid", "2001");
        dialog("127.0.0.1", "agent-uuid", "2002");

        // BARGEIN needs a running SILENT monitor first.
        JsonNode reply = call(put(STATION + "sup/event/ev1/monitor/agent/type/BARGEIN"), 200);
        // This refusal comes back with HTTP 200; only the message tells the failure.
        assertEquals("Monitor never started for:agent", reply.get("response").asText());

        // On one host the supervisor eavesdrops on the agent's channel.
        fs.clear();
        call(put(STATION + "sup/event/ev1/monitor/agent/type/SILENT"), 200);
        assertEquals("127.0.0.1 uuid_transfer sup-uuid eavesdrop:agent-uuid inline", last());
        assertEquals("agent-uuid|1", monitorState("sup-uuid"));

        // Then the mode is switched by DTMF.
        call(put(STATION + "sup/event/ev1/monitor/agent/type/BARGEIN"), 200);
        // Changing mode while a monitor runs sends one DTMF digit: 3 for BARGEIN, and 0 below for
        // SILENT; the stored mode follows, 3 then 1.
        assertEquals("127.0.0.1 uuid_recv_dtmf sup-uuid 3", last());
        assertEquals("agent-uuid|3", monitorState("sup-uuid"));
        call(put(STATION + "sup/event/ev1/monitor/agent/type/SILENT"), 200);
        assertEquals("127.0.0.1 uuid_recv_dtmf sup-uuid 0", last());
        assertEquals("agent-uuid|1", monitorState("sup-uuid"));

        // A station without a call, an unknown type and an unusable event id.
        reply = call(put(STATION + "sup/event/ev1/monitor/idle/type/SILENT"), 200);
        // A station with no call leg is reported as 500 in the body, though the HTTP status is
        // 200.
        assertEquals(500, reply.get("httpResponseCode").asInt());
        assertEquals("No connection present for the stationId:idle", reply.get("response").asText());
        // An unknown monitor type is refused with 404, as is an event id with a comma on
        // stopMonitor.
        reply = call(put(STATION + "sup/event/ev1/monitor/agent/type/LOUD"), 404);
        assertEquals("StationMonitorInvalidType", reply.get("response").asText());
        reply = call(put(STATION + "sup/event/ev,1/stopMonitor/agent"), 404);
        assertEquals("StationStopMonitorInvalidEventId", reply.get("response").asText());
    }

    @Test
    public void monitorTypeInLowerCase() throws Exception {
        addFarmAndDomain();
        softphone("sup", 2001);
        softphone("agent", 2002);
        dialog("127.0.0.1", "sup-uuid", "2001");
        dialog("127.0.0.1", "agent-uuid", "2002");
        // Lowercase silent and bargein give the same commands as the uppercase types, so the type
        // is matched without regard to case.
        call(put(STATION + "sup/event/ev1/monitor/agent/type/silent"), 200);
        assertEquals("127.0.0.1 uuid_transfer sup-uuid eavesdrop:agent-uuid inline", last());
        call(put(STATION + "sup/event/ev1/monitor/agent/type/bargein"), 200);
        assertEquals("127.0.0.1 uuid_recv_dtmf sup-uuid 3", last());
    }

    @Test
    public void connectWithAG729ProfileOffersPcmuAndG729() throws Exception {
        addFarmAndDomain();
        // A codec profile listing only g729 with ptime 20, linked to the gateway through codecId.
        jdbc.update("INSERT INTO ConfigCodecProfiles (codecUid, codecs, ptime) VALUES ('c729', 'g729', 20)");
        call(post(STATION + "gw1").contentType(MediaType.APPLICATION_JSON).content("{\"domainId\":\"dom1\","
                + "\"stationType\":\"gateway\",\"uri\":\"gw@10.1.1.1\",\"codecId\":\"c729\"}"), 200);
        call(put(STATION + "gw1/event/ev1/connect").contentType(MediaType.APPLICATION_JSON).content("{}"), 200);
        String cmd = awaitCommand("127.0.0.1 expand originate {");
        // The originate offers PCMU before G729, both at 20 ms, though the profile named only
        // g729; the quotes arrive escaped with a backslash.
        assertTrue(cmd, cmd.contains(",codec_string=\\'PCMU@20i,G729@20i\\'"));
    }

    @Test
    public void webrtcSupervisorMonitorCarriesCodecString() throws Exception {
        addFarmAndDomain();
        softphone("sup", 2001);
        softphone("agent", 2002);
        // The supervisor's call is known only by the user of its registered contact.
        register(2001, "sip:wrtc77@10.0.0.9;transport=ws");
        // The dialog's from-user is wrtc77, so the supervisor's leg is found only through the user
        // part of the registered contact.
        dialog("127.0.0.1", "sup-uuid", "wrtc77");
        dialog("127.0.0.2", "agent-uuid", "2002");

        call(put(STATION + "sup/event/ev1/monitor/agent/type/SILENT"), 200);
        // As in silentMonitorAcrossHostsThenStop, the third command is the originate from the
        // supervisor's host.
        String originate = fs.commands().get(2);
        // The monitor leg for this supervisor gets an opus codec string between the jitter buffer
        // and call_type variables.
        assertTrue(originate, originate.contains(",jitterbuffer_msec=120:200:20,codec_string=\\'opus@48000h@20i\\',"
                + "call_type=monitor,event_id=ev1,"));
    }

    /**
     * Like StateControllerTest.call but with the expected HTTP status given, since station errors
     * use 404, 400 or 500 as well as 200.
     */
    private JsonNode call(MockHttpServletRequestBuilder request, int httpStatus) throws Exception {
        String body = mvc.perform(request).andExpect(status().is(httpStatus)).andReturn().getResponse()
                .getContentAsString();
        return new ObjectMapper().readTree(body);
    }


    private void softphone(String stationId, long sipUsername) throws Exception {
        // Creates a station in dom1 from a SIP username and ha1, which the API stores as type 3
        // with region SCL.
        call(post(STATION + stationId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"sipUsername\":" + sipUsername + ",\"ha1\":\"abc\"}"), 200);
    }

    private void gateway(String stationId, String uri) throws Exception {
        // The uri is placed into the JSON unescaped, so it must hold no quotes.
        call(post(STATION + stationId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"stationType\":\"gateway\",\"uri\":\"" + uri + "\"}"), 200);
    }

    /** The registration FreeSWITCH reports for a softphone. */
    private void register(long sipUsername, String contact) throws Exception {
        MockHttpServletRequestBuilder req = get("/modify_registration");
        // Unlike StateControllerTest.register, network_port is sent empty here and only network_ip
        // is set.
        for (String name : new String[] {"call_id", "sip_host", "presence_hosts", "status", "rpid", "user_agent",
                "server_user", "server_host", "profile_name", "hostname", "network_port", "uac_ip", "uac_port",
                "sip_username", "sip_realm", "mwi_user", "mwi_host", "orig_server_host", "orig_hostname", "sub_host"}) {
            req.param(name, "");
        }
        // The result must be HTTP 200; the JSON body is not checked.
        call(req.param("sip_user", String.valueOf(sipUsername)).param("contact", contact).param("expires", "3600")
                .param("network_ip", "10.0.0.5"), 200);
    }

    /** A confirmed call leg of FreeSWITCH host ipv4 to the SIP user, as its dialog callback reports it. */
    private void dialog(String ipv4, String uuid, String sipUser) throws Exception {
        MockHttpServletRequestBuilder req = get("/add_sip_dialog");
        for (String name : new String[] {"sip_to_host", "sip_to_tag", "sip_from_host", "sip_from_tag", "contact_user",
                "contact_host", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info",
                "rcd", "call_info_state"}) {
            req.param(name, "");
        }
        // The call id is derived from the uuid, so each leg gets its own; the from-user is the
        // station's SIP user, the to-user a fixed number.
        call(req.param("ipv4", ipv4).param("call_id", "call-" + uuid).param("uuid", uuid).param("state", "confirmed")
                .param("direction", "outbound").param("sip_to_user", "5551234").param("sip_from_user", sipUser), 200);
    }

    private String monitorState(String uuid) {
        // IFNULL turns a NULL monitorUuid into the text null, so a stopped monitor compares as
        // "null|0".
        return jdbc.queryForObject("SELECT CONCAT(IFNULL(monitorUuid, 'null'), '|', monitorMode) FROM StateDialog"
                + " WHERE uuid = ?", String.class, uuid);
    }

    private int count(String sql) {
        return jdbc.queryForObject(sql, Integer.class);
    }

    private String last() {
        List<String> cmds = fs.commands();
        // Throws IndexOutOfBoundsException if no command was recorded.
        return cmds.get(cmds.size() - 1);
    }

    /** Connect sends its originate from a worker thread. */
    private String awaitCommand(String prefix) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so about 5 seconds; returns the first matching
        // command in recorded order.
        for (int i = 0; i < 100; i++) {
            for (String cmd : fs.commands()) {
                if (cmd.startsWith(prefix)) {
                    return cmd;
                }
            }
            Thread.sleep(50);
        }
        // On timeout the failure lists every recorded command, to show what was sent instead.
        throw new AssertionError("no command starting with [" + prefix + "] in " + fs.commands());
    }
}
