/*
 * Checks that the /v1 heartbeat and build-version routes answer 200 with their exact plain-text
 * bodies.
 */
package com.syratec.frontend;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

public class MonitorControllerTest extends WebTestBase {

    @Test
    public void heartbeatAndBuildVersion() throws Exception {
        mvc.perform(get("/v1/heartbeat")).andExpect(status().isOk()).andExpect(content().string("OK"));
        // Compared as an exact string, so any change to the reported build information breaks this
        // check.
        mvc.perform(get("/v1/buildVersion")).andExpect(status().isOk())
                .andExpect(content().string("1.169 Thu Apr  2 05:01:09 MSK 2020"));
    }
}
