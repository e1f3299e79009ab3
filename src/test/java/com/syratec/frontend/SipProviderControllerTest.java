/*
 * Exercises the SIP provider and provider error-code routes, checking the replies and the rows
 * read back through row(). Requests name providers by uid. Error-code rows store the numeric
 * providerId, which GET maps back to the uid. The tests cover uid and name uniqueness, required
 * fields, and partial updates where absent or blank fields keep their values. Changes the store
 * refuses come back as error 1000001.
 */
package com.syratec.frontend;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

/** SIP providers (/rs/svc/provider) and their error codes (/rs/svc/providerErrorCodes). */
public class SipProviderControllerTest extends WebTestBase {

    /**
     * inboundDelay is sent as the string "100", and GET returns it as the number 100.
     */
    private static final String P1 = "{\"name\":\"carrier\",\"flags\":\"f1\",\"fromUser\":\"fu\",\"fromDomain\":\"fd\","
            + "\"toDomain\":\"td\",\"inboundDelay\":\"100\"}";


    /**
     * Returns a single value as a String. queryForObject throws unless the query yields exactly
     * one row.
     */
    private String row(String sql) {
        return jdbc.queryForObject(sql, String.class);
    }

    @Test
    public void addGetUpdateAndDeleteProvider() throws Exception {
        // Adds a codec profile so the update below can refer to it by its uid 'pcmu'. Its codecId
        // is generated and read back on the next line.
        jdbc.update("INSERT INTO ConfigCodecProfiles (codecUid, codecs) VALUES ('pcmu', 'PCMU')");
        String codecId = row("SELECT codecId FROM ConfigCodecProfiles");

        send(post("/rs/svc/provider/p1"), P1).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully added the provider")));
        // providerId is generated, so it is read back and used to build the expected GET body.
        String providerId = row("SELECT providerId FROM ConfigSipProviders WHERE providerUid='p1'");
        // With no codec given, codecId is 0.
        mvc.perform(get("/rs/svc/provider/p1")).andExpect(status().isOk()).andExpect(content().string("{\"providerId\":"
                + providerId + ",\"providerUid\":\"p1\",\"name\":\"carrier\",\"flags\":\"f1\",\"fromUser\":\"fu\","
                + "\"fromDomain\":\"fd\",\"toDomain\":\"td\",\"codecId\":0,\"inboundDelay\":100}"));

        // codecId is given as the profile uid and stored as its numeric id. The blank inboundDelay
        // keeps 100, and name and fromUser, being absent, keep their values.
        send(put("/rs/svc/provider/p1"), "{\"flags\":\"f2\",\"codecId\":\"pcmu\",\"inboundDelay\":\" \"}")
                .andExpect(status().isOk()).andExpect(content().string(ok("Successfully updated the provider")));
        // CONCAT_WS joins the columns with spaces, for example "carrier f2 fu <codecId> 100".
        assertEquals("carrier f2 fu " + codecId + " 100", row("SELECT CONCAT_WS(' ', name, flags, fromUser, codecId, "
                + "inboundDelay) FROM ConfigSipProviders WHERE providerUid='p1'"));

        mvc.perform(delete("/rs/svc/provider/p1")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully deleted the provider")));
        assertEquals("0", row("SELECT COUNT(*) FROM ConfigSipProviders"));
    }

    @Test
    public void providerUidsAndNamesAreUnique() throws Exception {
        send(post("/rs/svc/provider/p1"), P1).andExpect(status().isOk());
        // Reusing uid p1 gives 1000004. Reusing the name "carrier" under p2 also gives 1000004. A
        // body without name gives 1000002.
        send(post("/rs/svc/provider/p1"), "{\"name\":\"other\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000004")));
        send(post("/rs/svc/provider/p2"), "{\"name\":\"carrier\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000004")));
        send(post("/rs/svc/provider/p2"), "{\"flags\":\"f1\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000002")));
        // Only p1 was stored.
        assertEquals("1", row("SELECT COUNT(*) FROM ConfigSipProviders"));

        // Updating an unknown uid gives 1000005.
        send(put("/rs/svc/provider/p2"), "{\"flags\":\"f2\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000005")));
        // GET for an unknown uid answers 200 with an empty body, not an error.
        mvc.perform(get("/rs/svc/provider/p2")).andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    public void addGetUpdateAndDeleteErrorCode() throws Exception {
        send(post("/rs/svc/provider/p1"), P1).andExpect(status().isOk());
        // A second provider lets the update below move the error code from p1 to p2.
        send(post("/rs/svc/provider/p2"), "{\"name\":\"backup\"}").andExpect(status().isOk());

        // The SIP code is the path key, and the provider is named by uid.
        send(post("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"BUSY\",\"providerId\":\"p1\"}")
                .andExpect(status().isOk()).andExpect(content().string(ok("Successfully added the provider error codes")));
        // The join shows that the stored numeric providerId resolves to p1.
        assertEquals("BUSY p1", row("SELECT CONCAT(e.resultString, ' ', p.providerUid) FROM ConfigSipProviderErrorCodes e "
                + "JOIN ConfigSipProviders p ON p.providerId = e.providerId WHERE e.sipCode=486"));
        mvc.perform(get("/rs/svc/providerErrorCodes/486")).andExpect(status().isOk())
                .andExpect(content().string("{\"sipCode\":486,\"resultString\":\"BUSY\",\"providerId\":\"p1\"}"));

        // The update replaces both resultString and provider.
        send(put("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"USER_BUSY\",\"providerId\":\"p2\"}")
                .andExpect(status().isOk()).andExpect(content().string(ok("Successfully updated the provider error codes")));
        mvc.perform(get("/rs/svc/providerErrorCodes/486")).andExpect(status().isOk())
                .andExpect(content().string("{\"sipCode\":486,\"resultString\":\"USER_BUSY\",\"providerId\":\"p2\"}"));

        mvc.perform(delete("/rs/svc/providerErrorCodes/486")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully deleted the provider error codes")));
        assertEquals("0", row("SELECT COUNT(*) FROM ConfigSipProviderErrorCodes"));
    }

    @Test
    public void errorCodesNeedAKnownProviderAndBothFields() throws Exception {
        // An unknown provider gives 1000005 and stores nothing.
        send(post("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"BUSY\",\"providerId\":\"p9\"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000005")));
        assertEquals("0", row("SELECT COUNT(*) FROM ConfigSipProviderErrorCodes"));

        send(post("/rs/svc/provider/p1"), P1).andExpect(status().isOk());
        send(post("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"BUSY\",\"providerId\":\"p1\"}")
                .andExpect(status().isOk());
        // A blank providerId gives 1000002. An unknown one gives 1000005.
        send(put("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"USER_BUSY\",\"providerId\":\" \"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000002")));
        send(put("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"USER_BUSY\",\"providerId\":\"p9\"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000005")));
        // Neither failed update changed the stored row.
        assertEquals("BUSY", row("SELECT resultString FROM ConfigSipProviderErrorCodes WHERE sipCode=486"));
        // GET for a code with no row answers 200 with an empty body.
        mvc.perform(get("/rs/svc/providerErrorCodes/404")).andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    public void changesTheTableRefusesAreReportedAsErrors() throws Exception {
        // A non-numeric inboundDelay is refused with 1000001, and no provider row is stored.
        send(post("/rs/svc/provider/p1"), "{\"name\":\"carrier\",\"inboundDelay\":\"soon\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));
        assertEquals("0", row("SELECT COUNT(*) FROM ConfigSipProviders"));
        send(post("/rs/svc/provider/p1"), P1).andExpect(status().isOk());
        send(put("/rs/svc/provider/p1"), "{\"inboundDelay\":\"soon\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));
        // Deleting an unknown provider gives 1000001, whereas updating one gives 1000005.
        mvc.perform(delete("/rs/svc/provider/p2"))
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));

        send(post("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"BUSY\",\"providerId\":\"p1\"}")
                .andExpect(status().isOk());
        // Adding the same SIP code twice is refused with 1000001.
        send(post("/rs/svc/providerErrorCodes/486"), "{\"resultString\":\"OTHER\",\"providerId\":\"p1\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));
        // Updating or deleting a code that has no row gives 1000001.
        send(put("/rs/svc/providerErrorCodes/410"), "{\"resultString\":\"GONE\",\"providerId\":\"p1\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));
        mvc.perform(delete("/rs/svc/providerErrorCodes/410"))
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));
        // The first row for 486 survived all the refused changes.
        assertEquals("BUSY", row("SELECT resultString FROM ConfigSipProviderErrorCodes WHERE sipCode=486"));
    }
}
