/*
 * Sends call events through the /event/... route and checks how the handler relays hangups to the
 * VCC and updates StateDialog rows. Tests first create call legs with dialog(), which calls
 * /add_sip_dialog, and point legs at peers with bridge(), which calls /update_sip_dialog1. event()
 * then PUTs the event JSON, and vcc.requests() returns the relayed requests as "METHOD path body"
 * strings that body() parses.
 */
package com.syratec.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class EventsControllerTest extends WebTestBase {

    /**
     * Fragment spliced into event bodies: the relay goes to the vccUrl path with restUrl appended,
     * giving PUT /vcc/event/ev1/call/c1.
     */
    private static final String VCC = "\"vccUrl\":\"http://127.0.0.1:8090/vcc\",\"restUrl\":\"/event/ev1/call/c1\"";

    @Test
    public void hangupIsRelayedToVccAndClearsTheLeg() throws Exception {
        dialog("u1");
        dialog("u2");
        // Only u2 points at u1; u1 itself stays unbridged.
        bridge("u2", "u1");

        JsonNode reply = event("CHANNEL_HANGUP", "{\"name\":\"CHANNEL_HANGUP\",\"uuid\":\"u1\",\"ipv4\":\"127.0.0.1\","
                + "\"sip_code\":\"486\"," + VCC + "}");
        assertEquals(200, reply.get("httpResponseCode").asInt());
        assertEquals("Event processed", reply.get("responseMessage").asText());

        List<String> requests = vcc.requests();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("PUT /vcc/event/ev1/call/c1 {"));
        JsonNode relayed = body(requests.get(0));
        assertEquals("u1", relayed.get("uuid").asText());
        assertEquals("BUSY", relayed.get("status").asText());
        assertEquals("BUSY", relayed.get("cause").asText());

        // The hung-up leg's row is deleted.
        assertEquals(0, count("SELECT COUNT(*) FROM StateDialog WHERE uuid = 'u1'"));
        Map<String, Object> peer = jdbc.queryForMap("SELECT * FROM StateDialog WHERE uuid = 'u2'");
        // The leg that pointed at u1 is unbridged: bridgeUuid null and bridged 0.
        assertNull(peer.get("bridgeUuid"));
        assertEquals(0, ((Number) peer.get("bridged")).intValue());
    }

    @Test
    public void hangupStatusComesFromProviderCodesThenDefaultsThenCause() throws Exception {
        // Provider p1 maps 486 to CARRIER_BUSY, so that code resolves from the provider table
        // before the defaults.
        call(post("/rs/svc/provider/p1").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"carrier\"}"));
        call(post("/rs/svc/providerErrorCodes/486").contentType(MediaType.APPLICATION_JSON)
                .content("{\"resultString\":\"CARRIER_BUSY\",\"providerId\":\"p1\"}"));

        event("CHANNEL_HANGUP", "{\"name\":\"CHANNEL_HANGUP\",\"sip_code\":\"486\"," + VCC + "}");
        // 404 has no provider entry and falls back to the default UNALLOCATED_NUMBER.
        event("CHANNEL_HANGUP", "{\"name\":\"CHANNEL_HANGUP\",\"sip_code\":\"404\"," + VCC + "}");
        // 599 is in neither table and becomes UNKNOWN_ERROR.
        event("CHANNEL_HANGUP", "{\"name\":\"CHANNEL_HANGUP\",\"sip_code\":\"599\"," + VCC + "}");
        // Without a sip_code the cause is relayed.
        event("CHANNEL_HANGUP", "{\"name\":\"CHANNEL_HANGUP\",\"cause\":\"NORMAL_CLEARING\"," + VCC + "}");
        // Without a VCC address nothing is relayed.
        event("CHANNEL_HANGUP", "{\"name\":\"CHANNEL_HANGUP\",\"sip_code\":\"486\"}");

        List<String> requests = vcc.requests();
        // Five events but four relays; the one without vccUrl is dropped.
        assertEquals(4, requests.size());
        assertEquals("CARRIER_BUSY", body(requests.get(0)).get("status").asText());
        assertEquals("UNALLOCATED_NUMBER", body(requests.get(1)).get("status").asText());
        assertEquals("UNKNOWN_ERROR", body(requests.get(2)).get("status").asText());
        assertEquals("NORMAL_CLEARING", body(requests.get(3)).get("cause").asText());
    }

    @Test
    public void unbridgeClearsBothLegs() throws Exception {
        dialog("u1");
        dialog("u2");
        // Both legs point at each other.
        bridge("u1", "u2");
        bridge("u2", "u1");

        JsonNode reply = event("CHANNEL_UNBRIDGE", "{\"name\":\"CHANNEL_UNBRIDGE\",\"uuid\":\"u1\",\"bridge_uuid\":\"u2\"}");
        assertEquals(200, reply.get("httpResponseCode").asInt());
        // Both legs lose their bridge but keep their rows, and nothing goes to the VCC.
        assertEquals(0, count("SELECT COUNT(*) FROM StateDialog WHERE bridged <> 0 OR bridgeUuid IS NOT NULL"));
        assertEquals(2, count("SELECT COUNT(*) FROM StateDialog"));
        assertEquals(0, vcc.requests().size());
    }

    @Test
    public void unbridgeWithoutPeerClearsTheLegPointingAtTheChannel() throws Exception {
        dialog("u1");
        dialog("u2");
        bridge("u1", "u2");
        bridge("u2", "u1");

        // Without bridge_uuid only the leg pointing at u1 is cleared; u1 keeps its pointer to u2.
        event("CHANNEL_UNBRIDGE", "{\"name\":\"CHANNEL_UNBRIDGE\",\"uuid\":\"u1\"}");
        assertEquals("u2", jdbc.queryForObject("SELECT bridgeUuid FROM StateDialog WHERE uuid = 'u1'", String.class));
        assertEquals(0, count("SELECT COUNT(*) FROM StateDialog WHERE uuid = 'u2' AND (bridged <> 0 OR bridgeUuid IS NOT NULL)"));
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Fails the test unless HTTP 200, then parses the reply as JSON.
        return new ObjectMapper().readTree(body);
    }

    private JsonNode event(String name, String json) throws Exception {
        // The event name appears in the path as well as the body; the other path parts are fixed
        // ids.
        return call(put("/event/ev1/user/usr1/call/c1/conference/0/dial/name/" + name + "/status/done")
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /** The JSON body of a request logged by the VCC stand-in as "METHOD /path body". */
    private JsonNode body(String request) throws Exception {
        // Parsing starts at the first '{', so the logged path must contain no brace.
        return new ObjectMapper().readTree(request.substring(request.indexOf('{')));
    }

    /** A confirmed inbound call leg on 127.0.0.1, as FreeSWITCH's dialog callback reports it. */
    private void dialog(String uuid) throws Exception {
        // The handler reads many query parameters; these are sent empty so only the ones set below
        // carry values.
        MockHttpServletRequestBuilder req = get("/add_sip_dialog");
        for (String name : new String[] {"sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag",
                "contact_user", "contact_host", "profile_name", "hostname", "contact", "presence_id", "presence_data",
                "call_info", "rcd", "call_info_state"}) {
            req.param(name, "");
        }
        call(req.param("ipv4", "127.0.0.1").param("call_id", "call-" + uuid).param("uuid", uuid)
                .param("sip_to_user", "15551234").param("state", "confirmed").param("direction", "inbound"));
    }

    private void bridge(String uuid, String bridgeUuid) throws Exception {
        // ha_uuid and region are sent empty.
        call(get("/update_sip_dialog1").param("uuid", uuid).param("bridge_uuid", bridgeUuid).param("ha_uuid", "")
                .param("region", ""));
    }

    private int count(String sql) {
        return jdbc.queryForObject(sql, Integer.class);
    }
}
