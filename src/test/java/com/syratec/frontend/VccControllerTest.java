/*
 * Tests the cancelUnanswered endpoint, which selects domains by the host and port of their vccUrl
 * and kills their still-ringing calls. Each test builds a farm and domains through the REST API,
 * then reports calls through the dialog callback endpoints the way media servers would. It then
 * reads which uuid_kill commands reached the FreeSwitch stub and on which host.
 */
package com.syratec.frontend;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class VccControllerTest extends WebTestBase {

    /**
     * Only u1 and u2 are killed, because both are early dialogs of dom1, whose vccUrl matches the
     * path. u4 is ringing too but belongs to dom2, and u3 of dom1 was answered. Each kill goes to
     * the host that reported the dialog.
     */
    @Test
    public void cancelUnansweredKillsTheDomainsRingingCalls() throws Exception {
        farm();
        domain("dom1", "http://127.0.0.1:8090/vcc");
        domain("dom2", "http://10.9.9.9:8090/vcc");
        earlyDialog("127.0.0.1", "u1", "dom1");
        earlyDialog("127.0.0.2", "u2", "dom1");
        earlyDialog("127.0.0.1", "u4", "dom2");
        answeredDialog("127.0.0.1", "u3", "dom1");

        JsonNode reply = call(put("/rs/svc/vcc/127.0.0.1:8090/cancelUnanswered"), 200);
        assertEquals(200, reply.get("httpResponseCode").asInt());
        assertEquals("Sent ESL request", reply.get("response").asText());
        List<String> cmds = fs.commands();
        Collections.sort(cmds);
        assertEquals(Arrays.asList("127.0.0.1 uuid_kill u1", "127.0.0.2 uuid_kill u2"), cmds);
    }

    @Test
    public void cancelUnansweredWithoutRingingCalls() throws Exception {
        farm();
        domain("dom1", "http://127.0.0.1:8090/vcc");
        answeredDialog("127.0.0.1", "u3", "dom1");

        // With no ringing call, and also for an address no domain uses, the endpoint answers HTTP
        // 500 with "Error code:404" and sends no command.
        JsonNode reply = call(put("/rs/svc/vcc/127.0.0.1:8090/cancelUnanswered"), 500);
        assertEquals("Error code:404", reply.get("responseMessage").asText());
        reply = call(put("/rs/svc/vcc/10.1.2.3/cancelUnanswered"), 500);
        assertEquals("Error code:404", reply.get("responseMessage").asText());
        assertEquals(0, fs.commands().size());
    }

    /**
     * Checks the status first, then parses the body as JSON. A body that is not JSON makes
     * readTree throw and fails the test.
     */
    private JsonNode call(MockHttpServletRequestBuilder request, int httpStatus) throws Exception {
        String body = mvc.perform(request).andExpect(status().is(httpStatus)).andReturn().getResponse()
                .getContentAsString();
        return new ObjectMapper().readTree(body);
    }

    /**
     * Same farm as WebTestBase.addFarmAndDomain, kept here so that domain can take any vccUrl.
     */
    private void farm() throws Exception {
        call(post("/rs/svc/farm/farm1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"region\":\"SCL\",\"coreVip\":\"127.0.0.1\",\"beVip\":\"127.0.0.1\",\"feVip\":\"127.0.0.1\","
                        + "\"outboundProxy\":\"127.0.0.1\",\"stationRegistrar\":\"127.0.0.1\"}"), 200);
    }

    private void domain(String domainId, String vccUrl) throws Exception {
        call(post("/rs/svc/domain/" + domainId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"" + domainId + "\",\"farmId\":\"farm1\",\"domainName\":\"Domain\","
                        + "\"vccUrl\":\"" + vccUrl + "\"}"), 200);
    }

    /** A call still ringing on FreeSWITCH host ipv4, as its early-dialog callback reports it. */
    private void earlyDialog(String ipv4, String uuid, String domainUid) throws Exception {
        call(get("/add_sip_early_dialog").param("ipv4", ipv4).param("call_id", "call-" + uuid).param("uuid", uuid)
                .param("state", "early").param("domain_uid", domainUid).param("user_uid", "")
                .param("direction", "inbound").param("sip_to_user", "15551234"), 200);
    }

    /**
     * The dialog is reported in the confirmed state, which is what keeps u3 out of the kills.
     */
    private void answeredDialog(String ipv4, String uuid, String domainUid) throws Exception {
        MockHttpServletRequestBuilder req = get("/add_sip_dialog");
        // These fields are sent with empty values, and only the parameters set below carry data.
        for (String name : new String[] {"sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag",
                "contact_user", "contact_host", "profile_name", "hostname", "contact", "presence_id", "presence_data",
                "call_info", "rcd", "call_info_state"}) {
            req.param(name, "");
        }
        call(req.param("ipv4", ipv4).param("call_id", "call-" + uuid).param("uuid", uuid).param("sip_to_user", "15551234")
                .param("state", "confirmed").param("direction", "inbound").param("domain_uid", domainUid), 200);
    }
}
