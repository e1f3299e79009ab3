/*
 * Tests the HTTP callbacks that record call state (dialogs) and SIP registrations, by sending GET
 * requests with query parameters and reading the StateDialog and StateRegistration rows back
 * through jdbc. The helpers dialog and register build requests that include every parameter the
 * callback expects, set to empty, before the test adds the values it cares about. Each reply is
 * JSON with its own httpResponseCode and response fields, which call parses and assertSuccess
 * checks. The dialog tests need no farm setup, while the registration test first creates a
 * softphone station, because a registration row links to an existing stationId.
 */
package com.syratec.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class StateControllerTest extends WebTestBase {

    // Guava packs an IPv4 address into a signed int: 127.0.0.2 and 10.0.0.5.
    private static final int IP_127_0_0_2 = 0x7F000002;
    private static final int IP_10_0_0_5 = 0x0A000005;

    /**
     * The names every dialog callback carries; dialog sends each one empty so that only the ids
     * and the values a test adds afterwards have content.
     */
    private static final String[] DIALOG_PARAMS = {"sip_to_host", "sip_to_tag", "sip_from_host", "sip_from_tag",
            "contact_user", "contact_host", "profile_name", "hostname", "contact", "presence_id", "presence_data",
            "call_info", "rcd", "call_info_state"};

    @Test
    public void dialogLifecycle() throws Exception {
        // An inbound call appears early, is confirmed and then bridged.
        assertSuccess(get("/add_sip_early_dialog").param("ipv4", "127.0.0.2").param("call_id", "c1").param("uuid", "u1")
                .param("hostname", " fs2 ").param("state", "early").param("domain_uid", "dom1").param("user_uid", "usr1")
                .param("direction", "inbound").param("sip_to_user", "%2B15551234"));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u1'");
        assertEquals(IP_127_0_0_2, ((Number) row.get("ipv4")).intValue());
        // The hostname was sent as " fs2 " and comes back as "fs2", so surrounding blanks are
        // trimmed before storing.
        assertEquals("fs2", row.get("hostname"));
        assertEquals("c1", row.get("callId"));
        // Coded values: state early is stored as 0 and confirmed as 1; direction inbound as 1 and
        // outbound as 0.
        assertEquals(0, ((Number) row.get("state")).intValue());
        assertEquals(1, ((Number) row.get("direction")).intValue());
        assertEquals("dom1", row.get("domainUid"));
        assertEquals("usr1", row.get("userUid"));
        // The parameter was sent as %2B15551234 and is stored as +15551234, so the percent escape
        // is decoded before storing.
        assertEquals("+15551234", row.get("sipToUser"));
        // The request sent no region, yet the row holds SCL, so a default region fills the gap.
        assertEquals("SCL", row.get("region"));

        // An update is matched by ipv4, call_id and uuid together, so the same three values as the
        // early dialog must be sent.
        assertSuccess(dialog("/update_sip_dialog", "127.0.0.2", "c1", "u1").param("state", "confirmed")
                .param("direction", "inbound").param("sip_to_user", "15551234").param("sip_from_user", "2001"));
        row = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u1'");
        assertEquals(1, ((Number) row.get("state")).intValue());
        // The contact parameter was sent empty, yet the column now holds the to-user 15551234.
        assertEquals("15551234", row.get("contact"));

        // This second update path takes only the channel uuid plus the bridge and HA ids; a
        // non-empty bridge_uuid sets bridged to 1.
        assertSuccess(get("/update_sip_dialog1").param("uuid", "u1").param("bridge_uuid", "u2").param("ha_uuid", "h1")
                .param("region", ""));
        row = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u1'");
        assertEquals(1, ((Number) row.get("bridged")).intValue());
        assertEquals("u2", row.get("bridgeUuid"));
        assertEquals("h1", row.get("haUuid"));

        // The confirmed leg FreeSWITCH places to an agent is reported as outbound.
        assertSuccess(dialog("/add_sip_dialog", "127.0.0.2", "c2", "u2").param("state", "confirmed")
                .param("direction", "outbound").param("sip_to_user", "15551234").param("sip_from_user", "2001")
                .param("region", "PHX").param("domain_uid", "dom1"));
        row = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u2'");
        assertEquals(IP_127_0_0_2, ((Number) row.get("ipv4")).intValue());
        assertEquals(1, ((Number) row.get("state")).intValue());
        assertEquals(0, ((Number) row.get("direction")).intValue());
        // For this confirmed outbound add the from-user 2001 is stored in sipToUser, whereas the
        // early outbound dialog in dialogRules keeps its to-user.
        assertEquals("2001", row.get("sipToUser"));
        // Here the region sent in the request, PHX, is stored instead of the default.
        assertEquals("PHX", row.get("region"));
        assertEquals("dom1", row.get("domainUid"));
    }

    @Test
    public void dialogRules() throws Exception {
        // An early outbound dialog keeps its users as reported and leaves the ids it was not given empty.
        assertSuccess(get("/add_sip_early_dialog").param("ipv4", "127.0.0.2").param("call_id", "c1").param("uuid", "u1")
                .param("state", "early").param("domain_uid", "").param("user_uid", "").param("direction", "outbound")
                .param("sip_to_user", "15551234"));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u1'");
        assertEquals(0, ((Number) row.get("direction")).intValue());
        assertEquals("15551234", row.get("sipToUser"));
        // Empty domain_uid and user_uid parameters become NULL columns rather than empty strings.
        assertNull(row.get("domainUid"));
        assertNull(row.get("userUid"));

        // An update touches only the leg of that host, call and channel; none matching is an error.
        JsonNode reply = call(dialog("/update_sip_dialog", "127.0.0.1", "c1", "u1").param("state", "confirmed")
                .param("direction", "outbound").param("sip_to_user", "15551234").param("sip_from_user", "2001"));
        // The HTTP status is still 200, since call insists on it; the failure shows only as 500 in
        // the body's httpResponseCode.
        assertEquals(500, reply.get("httpResponseCode").asInt());
        assertEquals(0, ((Number) jdbc.queryForObject("SELECT state FROM StateDialog WHERE uuid = 'u1'", Integer.class))
                .intValue());

        // A bridge report with neither id changes nothing and is answered as an error.
        reply = call(get("/update_sip_dialog1").param("uuid", "u1").param("bridge_uuid", "")
                .param("ha_uuid", "").param("region", ""));
        // Both bridge_uuid and ha_uuid empty is refused; the HA-only request below then shows that
        // the two ids are handled separately.
        assertEquals(500, reply.get("httpResponseCode").asInt());
        // With only the HA id, the bridge state stays as it was.
        assertSuccess(get("/update_sip_dialog1").param("uuid", "u1").param("bridge_uuid", "").param("ha_uuid", "h9")
                .param("region", ""));
        row = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u1'");
        assertEquals("h9", row.get("haUuid"));
        // Without a bridge id, bridged stays 0 and bridgeUuid stays NULL even though haUuid was
        // updated.
        assertEquals(0, ((Number) row.get("bridged")).intValue());
        assertNull(row.get("bridgeUuid"));
    }

    @Test
    public void registerAndUnregister() throws Exception {
        // Creates farm, domain and a softphone with SIP username 1001, so the registrations below
        // have a station to attach to.
        farmDomainAndSoftphone("st1", 1001);
        long stationId = jdbc.queryForObject("SELECT stationId FROM ConfigStation WHERE stationUid = 'st1'", Long.class);

        assertSuccess(register(1001, "\"1001\" <sip:1001@10.0.0.4:5060>"));
        // A new registration replaces the station's earlier one; the last word of the contact is kept.
        assertSuccess(register(1001, "\"1001\" <sip:1001@10.0.0.5:5060>"));
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM StateRegistration");
        // Two registrations for user 1001 leave exactly one row, holding the second contact.
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals(stationId, ((Number) row.get("stationId")).longValue());
        assertEquals(1001L, ((Number) row.get("username")).longValue());
        assertEquals("<sip:1001@10.0.0.5:5060>", row.get("contact"));
        assertEquals(3600, ((Number) row.get("expires")).intValue());
        // ip and port come from network_ip and network_port, not from the contact; uacIp is 0
        // because uac_ip was sent empty.
        assertEquals(IP_10_0_0_5, ((Number) row.get("ip")).intValue());
        assertEquals(5060, ((Number) row.get("port")).intValue());
        assertEquals(0, ((Number) row.get("uacIp")).intValue());

        // The unregister form carries only user, host, expiry and contact.
        assertSuccess(get("/modify_registration").param("sip_user", "1001").param("sip_host", "10.0.0.1")
                .param("expires", "0").param("contact", "<sip:1001@10.0.0.5:5060>"));
        // A registration with expires 0 for the same user and contact removes the row rather than
        // storing it.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM StateRegistration", Integer.class));
    }

    /**
     * Insists on HTTP 200 for every callback, so success or failure is judged only from the JSON
     * body it returns.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readTree(body);
    }

    /**
     * Success needs both httpResponseCode 200 and the text SUCCESS in response.
     */
    private void assertSuccess(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode reply = call(request);
        assertEquals(200, reply.get("httpResponseCode").asInt());
        assertEquals("SUCCESS", reply.get("response").asText());
    }

    /** A dialog callback with every parameter FreeSWITCH sends, the named ones set by the caller. */
    private MockHttpServletRequestBuilder dialog(String path, String ipv4, String callId, String uuid) {
        // The ids are added before the empty parameters, and the caller adds state, direction and
        // users afterwards on the returned builder.
        MockHttpServletRequestBuilder req = get(path).param("ipv4", ipv4).param("call_id", callId).param("uuid", uuid);
        for (String name : DIALOG_PARAMS) {
            req.param(name, "");
        }
        return req;
    }

    private MockHttpServletRequestBuilder register(long sipUsername, String contact) {
        // Sends every registration field empty except the user, contact, expiry and network
        // address and port set below.
        MockHttpServletRequestBuilder req = get("/modify_registration");
        for (String name : new String[] {"call_id", "sip_host", "presence_hosts", "status", "rpid", "user_agent",
                "server_user", "server_host", "profile_name", "hostname", "uac_ip", "uac_port", "sip_username",
                "sip_realm", "mwi_user", "mwi_host", "orig_server_host", "orig_hostname", "sub_host"}) {
            req.param(name, "");
        }
        // The expiry is fixed at 3600, which the test reads back from the stored row.
        return req.param("sip_user", String.valueOf(sipUsername)).param("contact", contact).param("expires", "3600")
                .param("network_ip", "10.0.0.5").param("network_port", "5060");
    }

    private void farmDomainAndSoftphone(String stationId, long sipUsername) throws Exception {
        addFarmAndDomain();
        // Creates the softphone through the station API, with the same body as
        // StationControllerTest's softphone; call requires HTTP 200, so a failed create stops the
        // test.
        call(post("/rs/svc/station/" + stationId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"sipUsername\":" + sipUsername + ",\"ha1\":\"abc\"}"));
    }
}
