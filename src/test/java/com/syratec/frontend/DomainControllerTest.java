/*
 * Drives the domain REST routes end to end through MockMvc and checks their effects in the
 * ConfigDomain and StateConference tables, in the requests collected in popRequests, and in the
 * originate commands collected by fs. Each test first creates farm f1 through postFarm, which then
 * empties popRequests so later checks count only domain traffic. Request bodies come from
 * domain(), row checks from domainRow() and farmId(), and assertForwarded() checks one forwarded
 * request and then empties the list, so a test can check several forwards in turn. The "global"
 * field of a body decides whether the POP hears of a change, and its "0" or "1" is stored as the
 * type column.
 */
package com.syratec.frontend;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Domains and conference creation. Every domain sits on farm f1 (region SCL, core 127.0.0.1), made
 * through the farm route; with a POP (ATL), whose frontend WebTestBase plays on 127.0.0.2:8080.
 */
public class DomainControllerTest extends WebTestBase {
    /**
     * Base path of the domain routes; the uid is appended, so "d1" gives /rs/svc/domain/d1, and
     * sub-routes such as d1/event/e1/createConference extend it.
     */
    private static final String DOMAIN = "/rs/svc/domain/";
    /**
     * VCC URL stored on each domain; createConference echoes it into the originate as vcc_url, and
     * putDomain appends "2" to prove the update reached the row.
     */
    private static final String VCC = "http://127.0.0.1:8090/vcc";

    /**
     * Shared mapper used to compare JSON trees, so field order or spacing in a forwarded body
     * cannot make a check fail.
     */
    private static final ObjectMapper json = new ObjectMapper();

    @Test
    public void postDomain() throws Exception {
        // Farm without a POP, so a local domain has nowhere to be forwarded.
        postFarm(false);

        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully added domain")));

        // Values come back in domainRow's SELECT order: name, vccUrl, type, farmId; global "0" is
        // stored as integer 0, and farmId holds the farm's numeric key, not the uid "f1".
        assertEquals(Arrays.asList("Domain One", VCC, 0, farmId()),
                Arrays.asList(domainRow("d1").values().toArray()));
        assertEquals(Collections.emptyList(), popRequests);
    }

    @Test
    public void putDomain() throws Exception {
        postFarm(false);
        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk());

        send(put(DOMAIN + "d1"), domain("d1", "Domain Two", VCC + "2", "0")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully updated the domain")));

        // Name and vccUrl are overwritten in place while type and farm stay as they were.
        assertEquals(Arrays.asList("Domain Two", VCC + "2", 0, farmId()),
                Arrays.asList(domainRow("d1").values().toArray()));
    }

    @Test
    public void deleteDomain() throws Exception {
        postFarm(false);
        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk());

        mvc.perform(delete(DOMAIN + "d1")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully deleted the domain")));

        // The delete removes the row outright rather than marking it.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM ConfigDomain", Integer.class));
    }

    @Test
    public void getDomainAndDomainList() throws Exception {
        postFarm(false);
        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk());
        send(post(DOMAIN + "d2"), domain("d2", "Domain Two", VCC, "0")).andExpect(status().isOk());

        // The reply names the farm by uid "f1" although the row stores its numeric key; users is
        // null since none were added, and the exact string also pins the field order.
        mvc.perform(get(DOMAIN + "d1")).andExpect(status().isOk()).andExpect(content().string(
                "{\"domainId\":\"d1\",\"farmId\":\"f1\",\"vccUrl\":\"" + VCC + "\",\"users\":null,\"domainName\":\"Domain One\"}"));
        // "get" under the domain path is the list route, returning only the uids, here in
        // insertion order d1, d2.
        mvc.perform(get(DOMAIN + "get")).andExpect(status().isOk()).andExpect(content().string("[\"d1\",\"d2\"]"));
    }

    @Test
    public void globalDomainIsForwardedToThePops() throws Exception {
        // With POP ATL, so a global domain has a frontend to be sent to.
        postFarm(true);

        String body = domain("d1", "Domain One", VCC, "1");
        send(post(DOMAIN + "d1"), body).andExpect(status().isOk());
        assertEquals(1, domainRow("d1").get("type"));
        assertForwarded("POST", body);

        // Still global: the update goes to the POPs as well.
        body = domain("d1", "Domain Two", VCC, "1");
        send(put(DOMAIN + "d1"), body).andExpect(status().isOk());
        assertForwarded("PUT", body);

        // No longer global: the POPs are told to delete it.
        send(put(DOMAIN + "d1"), domain("d1", "Domain Two", VCC, "0")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully updated the domain")));
        assertEquals(0, domainRow("d1").get("type"));
        // Switching a domain to local forwards a DELETE with no body: the logged line ends with
        // the space after the path.
        assertEquals(Collections.singletonList("DELETE /frontend/rs/svc/domain/d1 "), popRequests);
        popRequests.clear();

        // A local domain is neither forwarded when it is added nor when it is deleted, a global one is.
        send(post(DOMAIN + "d2"), domain("d2", "Domain Three", VCC, "0")).andExpect(status().isOk());
        mvc.perform(delete(DOMAIN + "d2")).andExpect(status().isOk());
        assertEquals(Collections.emptyList(), popRequests);
        // Making d1 global again forwards a PUT, which is cleared so only the following delete is
        // checked.
        send(put(DOMAIN + "d1"), domain("d1", "Domain Two", VCC, "1")).andExpect(status().isOk());
        popRequests.clear();
        mvc.perform(delete(DOMAIN + "d1")).andExpect(status().isOk());
        assertEquals(Collections.singletonList("DELETE /frontend/rs/svc/domain/d1 "), popRequests);
    }

    @Test
    public void domainErrors() throws Exception {
        postFarm(false);

        // PUT of a domain that does not exist yet adds it.
        send(put(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully updated the domain")));
        assertEquals(Arrays.asList("Domain One", VCC, 0, farmId()), Arrays.asList(domainRow("d1").values().toArray()));

        // A second POST of an existing uid is refused with code 2100006 as HTTP 500.
        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2100006, "The domain [d1] already exists ")));
        // Global "2" lies outside 0..1 and is rejected with 2100009; the message shows the type
        // left blank.
        send(post(DOMAIN + "d2"), domain("d2", "Domain Two", VCC, "2")).andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2100009, "The type  is invalid <0 or >1")));
        // The farm is checked by its uid, so "nofarm" fails with 2000028; this body carries no
        // global field.
        send(post(DOMAIN + "d2"), "{\"domainId\":\"d2\",\"farmId\":\"nofarm\",\"domainName\":\"Domain Two\",\"vccUrl\":\""
                + VCC + "\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2000028, "The farm [nofarm] does not exist ")));
        // A body without vccUrl is refused with 2100005.
        send(post(DOMAIN + "d2"), "{\"domainId\":\"d2\",\"farmId\":\"f1\",\"domainName\":\"Domain Two\"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2100005, "The vcc url is not found ")));
        // Reading an unknown domain answers 500 with 2100001.
        mvc.perform(get(DOMAIN + "d2")).andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2100001, "The domain is empty in trying to get domain ")));
        // The handler answers the unknown domain itself, in the body.
        mvc.perform(delete(DOMAIN + "d2")).andExpect(status().isOk()).andExpect(content().string(
                "{\"httpResponseCode\":500,\"response\":\"Error deleting the domain -[d2] can not find the domain in the dB\","
                        + "\"responseMessage\":\"ERROR\"}"));
        // Only the d1 added by the PUT remains; none of the failed requests added or removed a
        // row.
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM ConfigDomain", Integer.class));
    }

    @Test
    public void domainTheTableRefusesIsNeitherForwardedNorReportedAsAdded() throws Exception {
        postFarm(true);
        // Appends 1100 "v" characters to the URL so the vccUrl value is longer than the table
        // accepts and the insert itself fails.
        String longUrl = VCC + "/" + String.join("", Collections.nCopies(1100, "v"));

        send(post(DOMAIN + "d1"), domain("d1", "Domain One", longUrl, "1")).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM ConfigDomain", Integer.class));
        // Forwarding follows a successful insert, so a refused row reaches no POP even though it
        // is global.
        assertEquals(Collections.emptyList(), popRequests);
    }

    @Test
    public void createConference() throws Exception {
        postFarm(false);
        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk());

        // The reply carries the conference id after "conferenceId:" in responseMessage.
        send(put(DOMAIN + "d1/event/e1/createConference"), "{\"confName\":\"c1\"}").andExpect(status().isOk())
                .andExpect(content().string(
                        "{\"httpResponseCode\":200,\"response\":\"Sent Originate request\",\"responseMessage\":\"conferenceId:c1\"}"));

        // The conference row stores the numeric domainId of d1 and the region SCL of farm f1.
        assertEquals(Arrays.asList(jdbc.queryForObject("SELECT domainId FROM ConfigDomain WHERE domainUid='d1'", Long.class), "SCL"), Arrays.asList(jdbc.queryForMap(
                "SELECT domainId, region FROM StateConference WHERE conferenceUid='c1'").values().toArray()));
        assertEquals(Collections.singletonList("127.0.0.1 originate {origination_caller_id_name='PBX',"
                + "origination_caller_id_number='PBX',dtmf_seq=0,no_comfort_noise=true,conf_id=c1,backend_api=createConference,"
                + "event_id=e1,vcc_url=" + VCC + ",domain_uid=d1,jitterbuffer_msec=120:200:20}"
                + "loopback/CONFLOOP-c1 conference:c1++flags{endconf} inline"), fs.commands());
    }

    @Test
    public void createConferenceOptionsAndErrors() throws Exception {
        postFarm(false);
        send(post(DOMAIN + "d1"), domain("d1", "Domain One", VCC, "0")).andExpect(status().isOk());

        // Without a body the name is made up; a coreIp in the body picks the media server.
        String reply = mvc.perform(put(DOMAIN + "d1/event/e1/createConference")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Strips the "conferenceId:" prefix to get the generated conference name.
        String conf = json.readTree(reply).get("responseMessage").asText().substring("conferenceId:".length());
        // A generated name is conf_, the domain uid and an underscore, then 36 characters of hex
        // digits and hyphens.
        assertTrue(conf, conf.matches("conf_d1_[0-9a-f-]{36}"));
        send(put(DOMAIN + "d1/event/e2/createConference"), "{\"confName\":\"c2\",\"coreIp\":\"127.0.0.5\"}")
                .andExpect(status().isOk());
        // With the feature disabled for the domain the originate leaves out no_comfort_noise.
        mvc.perform(put("/rs/svc/feature/NO_COMFORTNOISE_ON_CONFERENCE/domain/d1/disable")).andExpect(status().isOk());
        send(put(DOMAIN + "d1/event/e3/createConference"), "{\"confName\":\"c3\"}").andExpect(status().isOk());

        List<String> commands = fs.commands();
        // One originate per successful request, in request order.
        assertEquals(3, commands.size());
        assertTrue(commands.get(0), commands.get(0).startsWith("127.0.0.1 originate {")
                && commands.get(0).endsWith("}loopback/CONFLOOP-" + conf + " conference:" + conf + "++flags{endconf} inline"));
        assertTrue(commands.get(1), commands.get(1).startsWith("127.0.0.5 originate {") && commands.get(1).contains(",conf_id=c2,"));
        // After the disable, no_comfort_noise is gone, so conf_id follows dtmf_seq directly.
        assertTrue(commands.get(2), commands.get(2).startsWith("127.0.0.1 originate {origination_caller_id_name='PBX',"
                + "origination_caller_id_number='PBX',dtmf_seq=0,conf_id=c3,"));
        // Each of the three creates added one conference row.
        assertEquals(3, (int) jdbc.queryForObject("SELECT COUNT(*) FROM StateConference", Integer.class));

        // An unknown domain gets no conference row and no originate.
        fs.clear();
        // A domain uid with no row gives error 1000001 before anything is stored or sent.
        send(put(DOMAIN + "d2/event/e4/createConference"), "{\"confName\":\"c4\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(error(1000001, "The domain [d2] does not exist")));
        assertEquals(Collections.emptyList(), fs.commands());
        assertEquals(3, (int) jdbc.queryForObject("SELECT COUNT(*) FROM StateConference", Integer.class));
    }

    /** Farm f1 (own region SCL, everything on 127.0.0.1), with the POP ATL on 127.0.0.2 if asked. */
    private void postFarm(boolean withPop) throws Exception {
        // JSON fields of the farm itself; every address points at 127.0.0.1.
        String own = "\"region\":\"SCL\",\"coreVip\":\"127.0.0.1\",\"beVip\":\"127.0.0.1\",\"feVip\":\"127.0.0.1\","
                + "\"outboundProxy\":\"127.0.0.1:5060\",\"stationRegistrar\":\"127.0.0.1:5070\"";
        String pop = "\"region\":\"ATL\",\"coreVip\":\"127.0.0.2\",\"beVip\":\"127.0.0.2\",\"feVip\":\"127.0.0.2\","
                + "\"outboundProxy\":\"127.0.0.2:5060\",\"stationRegistrar\":\"127.0.0.2:5070\"";
        // The pops array is added only when asked; otherwise the object closes right after the
        // farm's own fields.
        send(post("/rs/svc/farm/f1"), "{" + own + (withPop ? ",\"pops\":[{" + pop + "}]}" : "}"))
                .andExpect(status().isOk()).andExpect(content().string(ok("Successfully added farm")));
        // Emptied so tests see only requests made after the farm exists.
        popRequests.clear();
    }

    /**
     * Builds a domain body that is always on farm f1, for example domain("d1", "Domain One", VCC,
     * "0") gives farmId "f1" and global "0"; the values are pasted in unescaped, so they must not
     * contain quotes.
     */
    private static String domain(String domainId, String name, String vccUrl, String global) {
        return "{\"domainId\":\"" + domainId + "\",\"farmId\":\"f1\",\"domainName\":\"" + name + "\",\"vccUrl\":\""
                + vccUrl + "\",\"global\":\"" + global + "\"}";
    }

    /** name, vccUrl, type and farmId of the domain's row. */
    private Map<String, Object> domainRow(String domainUid) {
        // A single row as a map whose values keep the SELECT order, which the tests compare as a
        // list.
        return jdbc.queryForMap("SELECT name, vccUrl, type, farmId FROM ConfigDomain WHERE domainUid=?", domainUid);
    }

    private Object farmId() {
        // The numeric key of f1, matching the farmId column of ConfigDomain.
        return jdbc.queryForObject("SELECT farmId FROM ConfigFarm WHERE farmUid='f1'", Long.class);
    }

    /** The POP's frontend got exactly one request for d1, carrying the body as this frontend received it. */
    private static void assertForwarded(String method, String body) throws IOException {
        // Each logged request reads "METHOD path body"; the prefix keeps the space before the body
        // so the rest parses as JSON.
        String prefix = method + " /frontend/rs/svc/domain/d1 ";
        assertEquals(1, popRequests.size());
        assertTrue(popRequests.get(0), popRequests.get(0).startsWith(prefix));
        // Compares as JSON trees, so a body forwarded with other field order or spacing still
        // matches.
        assertEquals(json.readTree(body), json.readTree(popRequests.get(0).substring(prefix.length())));
        // Emptied so the next forward check sees only its own request.
        popRequests.clear();
    }
}
