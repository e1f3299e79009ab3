/*
 * Drives the user endpoints through MockMvc against the real web context and checks the outcome in
 * two places: rows of ConfigUser through jdbc, and the command log of the FreeSwitch stub through
 * fs. Each test first calls addFarmAndDomain, because a user is stored under a domain and a dial
 * takes its addresses from that domain and its farm. WebTestBase empties the tables and the stubs
 * before every test, so no test sees another's users or commands. A dial's command can reach the
 * stub after the HTTP reply, so success cases wait for it with awaitCommand, and refusal cases
 * check that nothing arrived.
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

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

public class UserControllerTest extends WebTestBase {

    /**
     * Expected variable block of a dial's originate command, formatted with the user id and a
     * suffix written straight after ev1. For example, String.format(DIAL_VARS, "u2", ",type=fax")
     * gives "...user_id=u2,backend_api=dial,event_id=ev1,type=fax,vcc_url=...", which adds a type
     * variable. vcc_url and domain_uid match the domain made by addFarmAndDomain, and the caller
     * number and to_user match the ani and number of the dial bodies.
     */
    private static final String DIAL_VARS = "{leg_progress_timeout=30,originate_timeout=30,hangup_after_bridge=false"
            + ",park_after_bridge=true,ignore_early_media=true,sip_cid_type=pid,origination_caller_id_name=_undef_"
            + ",origination_caller_id_number=4085550100,user_id=%s,backend_api=dial,event_id=ev1%s"
            + ",vcc_url=http://127.0.0.1:8090/vcc,domain_uid=dom1,curl_connect_timeout=2,curl_timeout=5"
            + ",playback_delimiter=|,playback_terminators=none,backend_answer_timeout=30,jitterbuffer_msec=120:200:20"
            + ",to_user=18005550199}";
    /**
     * The ${...} parts stay unexpanded here because the command is sent as "expand originate" and
     * the stub logs the raw text it receives.
     */
    private static final String GATEWAY = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/18005550199";


    /**
     * Returns the ResultActions unchecked, so a test can assert on status and body, or ignore them
     * when the add is only setup.
     */
    private ResultActions addUser(String userId, String body) throws Exception {
        return mvc.perform(post("/rs/svc/user/" + userId).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * The event id is always ev1, which is why DIAL_VARS carries event_id=ev1.
     */
    private ResultActions dial(String userId, String body) throws Exception {
        return mvc.perform(put("/rs/svc/user/" + userId + "/event/ev1/dial").contentType(MediaType.APPLICATION_JSON)
                .content(body));
    }

    /**
     * Polls every 50 ms for at most 100 rounds (about 5 s) and stops as soon as any command is
     * logged. It then requires exactly one command, so a dial that sent none in time fails with 0,
     * and one that sent two also fails.
     */
    private String awaitCommand() throws InterruptedException {
        for (int i = 0; i < 100 && fs.commands().isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<String> commands = fs.commands();
        assertEquals(1, commands.size());
        return commands.get(0);
    }

    /**
     * Gives 1 after a successful add and 0 after a delete or a refused add.
     */
    private int users(String userId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM ConfigUser WHERE userUid=?", Integer.class, userId);
    }

    /**
     * The firstName " Ann " is sent with spaces and type as the string "1", and later replies show
     * "Ann" and the number 1.
     */
    @Test
    public void addGetListAndDeleteUser() throws Exception {
        addFarmAndDomain();
        addUser("u1", "{\"domainId\":\"dom1\",\"firstName\":\" Ann \",\"lastName\":\"Lee\",\"type\":\"1\"}")
                .andExpect(status().isOk())
                .andExpect(content().string("{\"httpResponseCode\":200,\"response\":\"Successfully added user\",\"responseMessage\":\"SUCCESS\"}"));
        // The join proves the row is linked to dom1's domainId, and the stored value shows that
        // surrounding spaces were trimmed.
        assertEquals(Collections.singletonMap("firstName", "Ann"), jdbc.queryForMap(
                "SELECT u.firstName FROM ConfigUser u JOIN ConfigDomain d ON d.domainId = u.domainId WHERE u.userUid='u1' AND d.domainUid='dom1'"));

        mvc.perform(get("/rs/svc/user/u1")).andExpect(status().isOk())
                .andExpect(content().string("{\"userId\":\"u1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":1}"));
        // The domain's reply embeds its users in the same form as the single-user GET.
        mvc.perform(get("/rs/svc/domain/dom1")).andExpect(status().isOk())
                .andExpect(content().string(containsString("\"users\":[{\"userId\":\"u1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":1}]")));
        mvc.perform(get("/rs/svc/user/get")).andExpect(status().isOk()).andExpect(content().string("[\"u1\"]"));

        mvc.perform(delete("/rs/svc/user/u1")).andExpect(status().isOk())
                .andExpect(content().string("{\"httpResponseCode\":200,\"response\":\"Successfully deleted the user\",\"responseMessage\":\"SUCCESS\"}"));
        assertEquals(0, users("u1"));
        // With no users left, the list call answers with an empty body rather than [].
        mvc.perform(get("/rs/svc/user/get")).andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    public void dialOriginatesOnTheFarmCore() throws Exception {
        addFarmAndDomain();
        addUser("u1", "{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}");

        dial("u1", "{\"number\":\"18005550199\",\"ani\":\"4085550100\",\"timeout\":30000}")
                .andExpect(status().isOk())
                .andExpect(content().string("{\"httpResponseCode\":200,\"response\":\"Sent Originate request\",\"responseMessage\":\"ESL request sent\"}"));
        // The reply comes from the stub's host prefix, the farm's coreVip. The empty suffix leaves
        // event_id=ev1 with nothing added, and a type 0 user's call ends with &park().
        assertEquals("127.0.0.1 expand originate " + String.format(DIAL_VARS, "u1", "") + GATEWAY + " &park()",
                awaitCommand());
    }

    @Test
    public void addAndLookupRejectBadOrUnknownUsers() throws Exception {
        addFarmAndDomain();
        String ann = "{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}";
        addUser("u1", ann).andExpect(status().isOk());
        // Adding the same id twice, leaving out type and naming an unknown domain each answer HTTP
        // 500 with their own error code.
        addUser("u1", ann).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2200010")));
        addUser("u2", "{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2200013")));
        addUser("u3", "{\"domainId\":\"nodom\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2200011")));
        // Only the first add left a row, so none of the refused adds wrote anything.
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM ConfigUser", Integer.class));

        mvc.perform(get("/rs/svc/user/u9")).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:2200016")));
        // An unknown user's delete still answers HTTP 200, and the failure is reported only as
        // httpResponseCode 500 inside the body.
        mvc.perform(delete("/rs/svc/user/u9")).andExpect(status().isOk())
                .andExpect(content().string(containsString("\"httpResponseCode\":500,\"response\":\"Error deleting user - can not find the domain\"")));
    }

    @Test
    public void dialChecksItsInputAndAddsAnUnknownUserOfAGivenDomain() throws Exception {
        addFarmAndDomain();
        addUser("u1", "{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}");

        // A missing ani and an unknown type each answer 404, with the check's name in the body.
        dial("u1", "{\"number\":\"18005550199\",\"timeout\":30000}").andExpect(status().isNotFound())
                .andExpect(content().string(containsString("UserDialCanNotFindUserIdOrNumberOrAniOrTimeout")));
        dial("u1", "{\"number\":\"18005550199\",\"ani\":\"4085550100\",\"timeout\":30000,\"type\":\"sms\"}")
                .andExpect(status().isNotFound())
                .andExpect(content().string(containsString("UserDialUnrecognizedType")));
        // An unknown user with no domainUid answers HTTP 200 with an error in the body, sends no
        // command and creates no user.
        dial("u2", "{\"number\":\"18005550199\",\"ani\":\"4085550100\",\"timeout\":30000}").andExpect(status().isOk())
                .andExpect(content().string(containsString("\"httpResponseCode\":500,\"response\":\"Error getting the user details \"")));
        assertTrue(fs.commands().isEmpty());
        assertEquals(0, users("u2"));

        // With domainUid given, the unknown user u2 is created in dom1 and dialed. The fax type
        // adds type=fax to the variables and ends the command with 777 instead of &park().
        dial("u2", "{\"number\":\"18005550199\",\"ani\":\"4085550100\",\"timeout\":30000,\"domainUid\":\"dom1\",\"type\":\"fax\"}")
                .andExpect(status().isOk()).andExpect(content().string(containsString("Sent Originate request")));
        assertEquals(1, users("u2"));
        assertEquals("127.0.0.1 expand originate " + String.format(DIAL_VARS, "u2", ",type=fax")
                + GATEWAY + " 777", awaitCommand());
    }

    @Test
    public void dialRefusesValuesThatWouldBreakTheOriginate() throws Exception {
        addFarmAndDomain();
        addUser("u1", "{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}");

        // A space, a closing brace and a comma are the characters that split the command's
        // arguments and its {name=value,...} block. One of them in the number, ani or cnam gets a
        // 400.
        for (String body : new String[] {"\"number\":\"1800 5550199\",\"ani\":\"4085550100\"",
                "\"number\":\"18005550199\",\"ani\":\"4085550100}\"",
                "\"number\":\"18005550199\",\"ani\":\"4085550100\",\"cnam\":\"Ann,Lee\""}) {
            dial("u1", "{" + body + ",\"timeout\":30000}").andExpect(status().isBadRequest())
                    .andExpect(content().string(containsString("UserDialInvalidNumberOrAniOrCnam")));
        }
        // Waits long enough for a command that had been sent to reach the stub, so the empty check
        // that follows has meaning.
        Thread.sleep(500);
        assertTrue(fs.commands().isEmpty());
    }

    @Test
    public void dialOfAUserWhoseDomainIsGoneIsRefused() throws Exception {
        addFarmAndDomain();
        addUser("u1", "{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}");
        // Only the domain is deleted here, so u1 remains while its domain is gone.
        mvc.perform(delete("/rs/svc/domain/dom1")).andExpect(status().isOk());

        dial("u1", "{\"number\":\"18005550199\",\"ani\":\"4085550100\",\"timeout\":30000}")
                .andExpect(status().isNotFound()).andExpect(content().string(containsString("UserDialCanNotFindDomain")));
        assertTrue(fs.commands().isEmpty());
    }
}
