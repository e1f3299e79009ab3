/*
 * Drives the feature routes for MULTIPLE_SBC_FOR_OUTBOUND and its _TOALL variant, checking the
 * replies and the ConfigFeature rows. It also checks, through a dial by user u1, which destination
 * FreeSWITCH's originate receives. A dom1 domain row wins over the all-domains setting in both
 * directions. dialDestination clears the fs stub, dials and waits for the command, so each check
 * sees only that dial's originate.
 */
package com.syratec.frontend;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

public class FeatureControllerTest extends WebTestBase {

    /**
     * Domain routes append /domain/{id}/enable or /disable. Appending _TOALL names the all-domains
     * feature, which uses enableToAll and disableToAll.
     */
    private static final String SBC = "/rs/svc/feature/MULTIPLE_SBC_FOR_OUTBOUND";

    /**
     * Feature changes are PUTs without a body.
     */
    private ResultActions feature(String path) throws Exception {
        return mvc.perform(put(path));
    }


    private List<String> rows() {
        // Each row reads as "domainUid feature featureStatus", for example "dom1
        // MULTIPLE_SBC_FOR_OUTBOUND 0". The ORDER BY makes the list comparisons deterministic.
        return jdbc.queryForList("SELECT CONCAT_WS(' ', domainUid, feature, featureStatus) FROM ConfigFeature ORDER BY feature, domainUid",
                String.class);
    }

    private void user() throws Exception {
        // The user route needs dom1 to exist, so the farm and domain from the base class are set
        // up first.
        addFarmAndDomain();
        mvc.perform(post("/rs/svc/user/u1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainId\":\"dom1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"type\":\"0\"}"))
                .andExpect(status().isOk());
    }

    /** The destination of the originate a dial of u1 sends. */
    private String dialDestination() throws Exception {
        // Drops commands from earlier dials, so the size check below sees only this one.
        fs.clear();
        mvc.perform(put("/rs/svc/user/u1/event/ev1/dial").contentType(MediaType.APPLICATION_JSON)
                .content("{\"number\":\"18005550199\",\"ani\":\"4085550100\",\"timeout\":30000}"))
                .andExpect(status().isOk());
        // The command can arrive after the PUT returns. The loop polls up to 100 times at 50 ms,
        // about 5 seconds, and then demands exactly one command.
        for (int i = 0; i < 100 && fs.commands().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, fs.commands().size());
        String command = fs.commands().get(0);
        // 21 is the length of ",to_user=18005550199}", so the result is everything after that
        // marker.
        return command.substring(command.indexOf(",to_user=18005550199}") + 21);
    }

    @Test
    public void enableDisableAndDeleteFeature() throws Exception {
        feature(SBC + "/domain/dom1/enable").andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully Enabled the feature:MULTIPLE_SBC_FOR_OUTBOUND")));
        feature(SBC + "/domain/dom1/disable").andExpect(status().isOk()).andExpect(content().string(
                ok("Successfully Disable the feature:MULTIPLE_SBC_FOR_OUTBOUND for the domain:dom1")));
        feature(SBC + "_TOALL/enableToAll").andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully Enabled the feature:MULTIPLE_SBC_FOR_OUTBOUND_TOALL")));
        // After the dom1 disable its row has status 0. The _TOALL row is stored with domainUid 0
        // and status 2.
        assertEquals(List.of("dom1 MULTIPLE_SBC_FOR_OUTBOUND 0", "0 MULTIPLE_SBC_FOR_OUTBOUND_TOALL 2"), rows());
        feature(SBC + "_TOALL/disableToAll").andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully Disable the feature:MULTIPLE_SBC_FOR_OUTBOUND_TOALL")));
        // disableToAll changes the existing _TOALL row to status 3 and adds no row. The dom1 row
        // is untouched.
        assertEquals(List.of("dom1 MULTIPLE_SBC_FOR_OUTBOUND 0", "0 MULTIPLE_SBC_FOR_OUTBOUND_TOALL 3"), rows());

        // Deleting the base feature also removes the _TOALL row, as the empty list below shows.
        mvc.perform(delete(SBC)).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully deleted all entries for the feature:MULTIPLE_SBC_FOR_OUTBOUND")));
        assertEquals(List.of(), rows());
    }

    @Test
    public void domainSettingOverridesTheSettingForAllInDial() throws Exception {
        user();
        String gateway = "sofia/gateway/${distributor outbound-gateways ${sofia profile sipinterface gwlist down}}/18005550199 &park()";
        String proxy = "sofia/sipinterface/18005550199@127.0.0.1 &park()";

        // With no feature rows, the originate uses the gateway distributor form.
        assertEquals(gateway, dialDestination());
        feature(SBC + "_TOALL/disableToAll").andExpect(status().isOk());
        // Disabling for all switches dom1 to the direct proxy form.
        assertEquals(proxy, dialDestination());
        feature(SBC + "/domain/dom1/enable").andExpect(status().isOk());
        // A dom1 enable wins over the disabled all-domains setting.
        assertEquals(gateway, dialDestination());
        feature(SBC + "_TOALL/enableToAll").andExpect(status().isOk());
        feature(SBC + "/domain/dom1/disable").andExpect(status().isOk());
        // And a dom1 disable wins over the enabled all-domains setting.
        assertEquals(proxy, dialDestination());
    }

    @Test
    public void unknownFeaturesAndMisplacedScopesAreRefused() throws Exception {
        // Each refusal below answers 500 with error 1000001: an unknown feature here, then a
        // domain feature on the all-domains route, then the _TOALL feature on a domain route.
        feature("/rs/svc/feature/NO_SUCH_FEATURE/domain/dom1/enable").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
        feature(SBC + "/enableToAll").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
        feature(SBC + "_TOALL/domain/dom1/disable").andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
        // None of the refused calls stored a row.
        assertEquals(List.of(), rows());
        // Deleting a feature that has no rows is refused with the same code.
        mvc.perform(delete(SBC)).andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Error code:1000001")));
    }
}
