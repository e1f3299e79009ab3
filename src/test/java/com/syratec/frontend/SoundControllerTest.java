/*
 * Tests the sound REST API end to end: each test first calls addFarmAndDomain, then sends requests
 * through the MockMvc instance mvc (or the send helper, which also carries a JSON body) and checks
 * both the HTTP reply and the ConfigSound rows read back through jdbc. The first test follows one
 * sound through add, read, update and delete. The second shows which inputs are refused, which
 * error code each refusal carries in its body, and that refused calls leave the stored row
 * unchanged.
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

public class SoundControllerTest extends WebTestBase {



    /**
     * Counts every ConfigSound row whatever its domain or type, so after the shared setup a result
     * of 1 or 0 shows whether an add or a delete really took effect.
     */
    private int sounds() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM ConfigSound", Integer.class);
    }

    @Test
    public void addGetUpdateAndDeleteSound() throws Exception {
        addFarmAndDomain();
        // The addNotAvailable path stores the sound with type notAvailable, and the JSON domainId
        // names the domain's uid; the joined query below proves it was linked to the internal
        // domainId of dom1.
        send(post("/rs/svc/sound/s1/addNotAvailable"), "{\"domainId\":\"dom1\",\"path\":\"/sounds/na.wav\"}")
                .andExpect(status().isOk()).andExpect(content().string(ok("Successfully added the csound")));
        assertEquals("notAvailable /sounds/na.wav", jdbc.queryForObject("SELECT CONCAT(s.type, ' ', s.path) FROM ConfigSound s "
                + "JOIN ConfigDomain d ON d.domainId = s.domainId WHERE s.soundUid='s1' AND d.domainUid='dom1'", String.class));
        // The GET reply gives the uids back under soundId and domainId in this exact field order,
        // because the whole body is compared as one string.
        mvc.perform(get("/rs/svc/sound/s1")).andExpect(status().isOk()).andExpect(content().string(
                "{\"soundId\":\"s1\",\"domainId\":\"dom1\",\"type\":\"notAvailable\",\"path\":\"/sounds/na.wav\"}"));

        // The update body carries only path, yet the row keeps its domain and type; only the path
        // changes, as the next query checks.
        send(put("/rs/svc/sound/s1"), "{\"path\":\"/sounds/na2.wav\"}").andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully updated the sound")));
        assertEquals("/sounds/na2.wav", jdbc.queryForObject("SELECT path FROM ConfigSound WHERE soundUid='s1'", String.class));

        mvc.perform(delete("/rs/svc/sound/s1")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully deleted the Sound")));
        assertEquals(0, sounds());
    }

    @Test
    public void soundsNeedDomainPathAndAnExistingSound() throws Exception {
        addFarmAndDomain();
        // A body with no domainId and one with an empty path are both answered with HTTP 500 and
        // error code 1000002.
        send(post("/rs/svc/sound/s1/addNotAvailable"), "{\"path\":\"/sounds/na.wav\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000002")));
        send(post("/rs/svc/sound/s1/addNotAvailable"), "{\"domainId\":\"dom1\",\"path\":\"\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000002")));
        // An unknown domain uid is reported by name in the message, together with the sound id
        // from the URL.
        send(post("/rs/svc/sound/s1/addNotAvailable"), "{\"domainId\":\"nodom\",\"path\":\"/sounds/na.wav\"}")
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("The domain [nodom] does not exist [s1]")));
        send(post("/rs/svc/sound/s1/addNotAvailable"), "{\"domainId\":\"dom1\",\"path\":\"/sounds/na.wav\"}")
                .andExpect(status().isOk());
        // Adding the same sound id again, even with another path, draws code 1000001, and the
        // count stays at the 1 row from the first add.
        send(post("/rs/svc/sound/s1/addNotAvailable"), "{\"domainId\":\"dom1\",\"path\":\"/sounds/other.wav\"}")
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Error code:1000001")));
        assertEquals(1, sounds());

        // An empty update body is refused with 1000002, while an update or delete of an unknown id
        // draws 1000001.
        send(put("/rs/svc/sound/s1"), "{}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000002")));
        send(put("/rs/svc/sound/s9"), "{\"path\":\"/sounds/na2.wav\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
        mvc.perform(delete("/rs/svc/sound/s9")).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
        // Reading an unknown sound is not an error: it returns HTTP 200 with an empty body.
        mvc.perform(get("/rs/svc/sound/s9")).andExpect(status().isOk()).andExpect(content().string(""));
        // After all the refused calls the first row still holds its original path.
        assertEquals("/sounds/na.wav", jdbc.queryForObject("SELECT path FROM ConfigSound WHERE soundUid='s1'", String.class));
    }
}
