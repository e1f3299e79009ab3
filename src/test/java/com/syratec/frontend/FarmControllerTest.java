/*
 * Exercises the farm routes through MockMvc against the database, the POP frontend stub and the
 * FreeSWITCH stub that WebTestBase provides. Each test builds farm JSON with vips and withPops and
 * sends it. It then checks the HTTP reply, the ConfigFarm and ConfigPop rows read back through
 * jdbc, and the requests the POP frontend recorded in popRequests. A JDK HttpServer, started once
 * for the whole class, serves the backend's version file. Tests that need a farm first create it
 * themselves, then clear popRequests, so that only the request under test is asserted.
 */
package com.syratec.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FreeSwitchStub;

/**
 * Farm and POP topology, the farm monitor routes and FreeSWITCH maintenance. This frontend is the
 * data-center one (dataCenterType=1, region SCL, own feVip 127.0.0.1); its POP ATL has its frontend
 * on 127.0.0.2:8080 (WebTestBase). The backend's version is served from the files of stubs/backend on 127.0.0.1:8080.
 */
public class FarmControllerTest extends WebTestBase {
    /**
     * The trailing slash lets a farm uid or a sub-route be appended directly, as in FARM + "f1".
     */
    private static final String FARM = "/rs/svc/farm/";
    /**
     * OWN holds JSON fields without braces whose feVip equals this frontend's own. The controller
     * therefore treats such an entry as the farm itself and not as a POP. POP carries the ATL
     * fields whose feVip is where the POP frontend stub listens.
     */
    private static final String OWN = vips("SCL", "127.0.0.1");
    private static final String POP = vips("ATL", "127.0.0.2");

    /**
     * Used only by assertForwarded to compare bodies as JSON trees, so differences in key order or
     * spacing from re-serialisation do not fail a test.
     */
    private static final ObjectMapper json = new ObjectMapper();
    /**
     * Shared by the whole class: created and started in startServers and stopped in stopServers.
     */
    private static HttpServer backend;

    @BeforeClass
    public static void startServers() throws IOException {
        // If the port is already taken, create throws IOException and every test in the class
        // fails. A backlog of 0 asks for the system default.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // The request path is resolved under the stubs directory, so GET /backend/version reads
        // stubs/backend/version. If the file is missing, the handler throws and no 200 is written.
        backend.createContext("/backend/", ex -> reply(ex,
                Files.readAllBytes(Paths.get("stubs", ex.getRequestURI().getPath()))));
        // Must run before any test calls the version route, which asks this server for the
        // backend's version.
        backend.start();
    }

    @AfterClass
    public static void stopServers() {
        // A delay of 0 stops at once without waiting for open exchanges, which frees the port for
        // a later bind.
        backend.stop(0);
    }

    @Test
    public void postFarmWithoutPops() throws Exception {
        // The body has no pops key, so the farm alone is stored and nothing may be forwarded to a
        // POP frontend.
        send(post(FARM + "f1"), "{" + OWN + "}").andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully added farm")));

        // Map equality ignores key order, so only the column values have to match those built by
        // row.
        assertEquals(row("SCL", "127.0.0.1"), jdbc.queryForMap(
                "SELECT region, coreVip, beVip, feVip, outboundProxy, stationRegistrar FROM ConfigFarm WHERE farmUid='f1'"));
        assertEquals(0, count("ConfigPop"));
        assertEquals(Collections.emptyList(), popRequests);
    }

    @Test
    public void postFarmWithPopsStoresThePopAndForwardsTheBody() throws Exception {
        String body = withPops(OWN, OWN, POP);
        send(post(FARM + "f1"), body).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully added farm")));

        // The entry with the frontend's own feVip is skipped; the other one becomes a POP row.
        assertEquals(Collections.singletonList(row("ATL", "127.0.0.2")), popRows());
        // queryForObject needs exactly one ConfigPop row. Its farmId must be the generated id of
        // the f1 farm row.
        assertEquals(jdbc.queryForObject("SELECT farmId FROM ConfigFarm WHERE farmUid='f1'", Long.class),
                jdbc.queryForObject("SELECT farmId FROM ConfigPop", Long.class));
        // The POP frontend receives the same route under the /frontend prefix, with a body that is
        // JSON-equal to the one posted here.
        assertForwarded("POST", "/frontend/rs/svc/farm/f1", body);
    }

    @Test
    public void putFarmWhosePopsListTheOwnFeVip() throws Exception {
        send(post(FARM + "f1"), withPops(OWN, OWN, POP)).andExpect(status().isOk());
        // Drops the request the setup POST forwarded, so assertForwarded's size check counts only
        // the PUT.
        popRequests.clear();

        // Only coreVip changes. feVip stays, so the entry is still recognised as the farm's own,
        // and ConfigFarm is updated rather than a POP.
        String own = OWN.replace("\"coreVip\":\"127.0.0.1\"", "\"coreVip\":\"127.0.0.11\"");
        // The POP keeps its feVip and gets a new coreVip. The single POP row is expected to be
        // updated in place, not joined by a second row.
        String body = withPops(own, own, POP.replace("\"coreVip\":\"127.0.0.2\"", "\"coreVip\":\"127.0.0.12\""));
        send(put(FARM + "f1"), body).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully updated the farm")));

        assertEquals("127.0.0.11", jdbc.queryForObject("SELECT coreVip FROM ConfigFarm WHERE farmUid='f1'", String.class));
        // The expected POP row is the original one with only coreVip replaced.
        Map<String, Object> pop = row("ATL", "127.0.0.2");
        pop.put("coreVip", "127.0.0.12");
        assertEquals(Collections.singletonList(pop), popRows());
        assertForwarded("PUT", "/frontend/rs/svc/farm/f1", body);
    }

    @Test
    public void deleteFarmRemovesItsPopsAndForwards() throws Exception {
        send(post(FARM + "f1"), withPops(OWN, OWN, POP)).andExpect(status().isOk());
        popRequests.clear();

        // A delete carries no body, so mvc is called directly instead of send.
        mvc.perform(delete(FARM + "f1")).andExpect(status().isOk())
                .andExpect(content().string(ok("Successfully deleted the farm")));

        assertEquals(0, count("ConfigFarm"));
        assertEquals(0, count("ConfigPop"));
        // A recorded request is "METHOD path body". For a DELETE the body is empty, which leaves
        // the trailing space.
        assertEquals(Collections.singletonList("DELETE /frontend/rs/svc/farm/f1 "), popRequests);
    }

    @Test
    public void getFarmAndFarmList() throws Exception {
        send(post(FARM + "f1"), "{" + OWN + "}").andExpect(status().isOk());
        // A second farm is needed so the list route has two uids. f2 reuses the POP fields as its
        // own and has no pops list.
        send(post(FARM + "f2"), "{" + POP + "}").andExpect(status().isOk());

        // The farm's uid comes back under the key farmId. The whole string is compared, so key
        // order matters too.
        mvc.perform(get(FARM + "f1")).andExpect(status().isOk()).andExpect(content().string(
                "{\"farmId\":\"f1\",\"region\":\"SCL\",\"coreVip\":\"127.0.0.1\",\"beVip\":\"127.0.0.1\","
                        + "\"feVip\":\"127.0.0.1\",\"outboundProxy\":\"127.0.0.1:5060\",\"stationRegistrar\":\"127.0.0.1:5070\"}"));
        // The list route returns the farm uids as a JSON array, in the order f1, f2.
        mvc.perform(get(FARM + "get")).andExpect(status().isOk()).andExpect(content().string("[\"f1\",\"f2\"]"));
    }

    @Test
    public void heartbeatBuildVersionAndVersion() throws Exception {
        mvc.perform(get(FARM + "heartbeat")).andExpect(status().isOk()).andExpect(content().string("OK"));
        // Compared as an exact string, so any change to the reported build information breaks this
        // check.
        mvc.perform(get(FARM + "buildVersion")).andExpect(status().isOk())
                .andExpect(content().string("30.Thu Aug  6 13:41:44 MSK 2020"));
        // Reads the same file the backend stub serves, so the backend's version is not hard-coded.
        // The version route must append the reply after "BE" without changes.
        String backendVersion = new String(Files.readAllBytes(Paths.get("stubs/backend/version")), StandardCharsets.UTF_8);
        mvc.perform(get(FARM + "version")).andExpect(status().isOk())
                .andExpect(content().string("FE12.0.30 Thu Aug  6 13:41:44 MSK 2020 + BE" + backendVersion));
    }

    @Test
    public void maintenanceThenInService() throws Exception {
        send(post(FARM + "f1"), "{" + OWN + "}").andExpect(status().isOk());
        // The FreeSWITCH host is a path segment below the farm, and each action name is appended
        // to it.
        String fsPath = FARM + "f1/freeswitch/127.0.0.3/";

        send(put(fsPath + "FSMaintenance"), "{}").andExpect(status().isOk())
                .andExpect(content().string(ok("SUCCESS")));
        // The stub reports no channels or agents, so both counts are 0. Only the status text
        // follows the maintenance state.
        mvc.perform(get(fsPath + "FSStatus")).andExpect(status().isOk())
                .andExpect(content().string("{\"status\":\"Maintenance\",\"totalChannels\":0,\"totalAgents\":0}"));
        mvc.perform(put(fsPath + "FSInservice")).andExpect(status().isOk()).andExpect(content().string(ok("SUCCESS")));
        mvc.perform(get(fsPath + "FSStatus")).andExpect(status().isOk())
                .andExpect(content().string("{\"status\":\"InService\",\"totalChannels\":0,\"totalAgents\":0}"));

        // The list is compared in full and in order. An extra, missing or reordered fsctl command
        // from any of the four calls fails the test. Each command is prefixed with the host from
        // the path.
        assertEquals(Arrays.asList("127.0.0.3 fsctl pause", "127.0.0.3 fsctl pause_check",
                "127.0.0.3 fsctl resume", "127.0.0.3 fsctl pause_check"), fs.commands());
    }

    @Test
    public void statusWhenFreeSwitchDoesNotAnswer() throws Exception {
        send(post(FARM + "f1"), "{" + OWN + "}").andExpect(status().isOk());
        // With the stub stopped, nothing answers at the FreeSWITCH address, so the status route
        // must still answer 200 with a fixed text.
        fs.stop();
        try {
            mvc.perform(get(FARM + "f1/freeswitch/127.0.0.3/FSStatus")).andExpect(status().isOk())
                    .andExpect(content().string("{\"status\":\"No Response from Freeswitch Service,Freeswitch might not be running\","
                            + "\"totalChannels\":0,\"totalAgents\":0}"));
        } finally {
            // Runs even when the assertion fails, so later tests find a FreeSWITCH stub on 8088
            // again. The fs field now points at the new instance.
            fs = FreeSwitchStub.start(8088);
        }
    }

    @Test
    public void farmErrors() throws Exception {
        // A POP whose frontend does not answer: the farm and POP rows stay, the reply names the region.
        String deaf = vips("ATL", "127.0.0.4");
        // Nothing listens at this POP's feVip, so forwarding fails. The reply carries error
        // 1000000 and names the region.
        send(post(FARM + "f1"), withPops(OWN, OWN, deaf)).andExpect(status().isInternalServerError())
                .andExpect(content().string(error(1000000, " Adding the farmId:f1 Failed in the region:ATL")));
        assertEquals(Collections.singletonList(row("ATL", "127.0.0.4")), popRows());

        // The failed request above still stored f1, so adding it again is refused as a duplicate.
        send(post(FARM + "f1"), "{" + OWN + "}").andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2000027, "The farm [f1] already exist ")));
        // An update that gives only the region is refused as invalid parameters.
        send(put(FARM + "f1"), "{\"region\":\"SCL\"}").andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2000000, "Invalid parameters in farm update [f1]")));
        mvc.perform(get(FARM + "nofarm")).andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2000028, "The farm is empty in trying to get farm ")));
        mvc.perform(delete(FARM + "nofarm")).andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2000028, "The farm [nofarm] does not exist ")));
        // The FreeSWITCH routes check the farm first, so an unknown farm is refused before any
        // command is sent.
        send(put(FARM + "nofarm/freeswitch/127.0.0.3/FSMaintenance"), "{}").andExpect(status().isInternalServerError())
                .andExpect(content().string(error(2000028, "The farm [nofarm] does not exist ")));
        // None of the refused requests reached the FreeSWITCH stub.
        assertEquals(Collections.emptyList(), fs.commands());
    }

    /**
     * Gives all four vip fields the same ip and derives the proxy and registrar from it. For
     * example, vips("ATL", ip) yields outboundProxy ip + ":5060" and stationRegistrar ip +
     * ":5070".
     */
    private static String vips(String region, String ip) {
        return "\"region\":\"" + region + "\",\"coreVip\":\"" + ip + "\",\"beVip\":\"" + ip + "\",\"feVip\":\"" + ip
                + "\",\"outboundProxy\":\"" + ip + ":5060\",\"stationRegistrar\":\"" + ip + ":5070\"";
    }

    /** A farm body: the own farm's fields and, as pops, the given entries. */
    private static String withPops(String own, String... pops) {
        // withPops(A, B, C) yields {A,"pops":[{B,"pops":null},{C,"pops":null}]}. Each entry gets
        // its own braces and a null pops list, with a comma only before the second and later
        // entries.
        StringBuilder sb = new StringBuilder("{" + own + ",\"pops\":[");
        for (int i = 0; i < pops.length; i++) {
            sb.append(i > 0 ? "," : "").append("{").append(pops[i]).append(",\"pops\":null}");
        }
        return sb.append("]}").toString();
    }

    /**
     * Keys follow the column list of the SELECTs in this class, so the map can be compared with a
     * row that jdbc returns.
     */
    private static Map<String, Object> row(String region, String ip) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("region", region);
        row.put("coreVip", ip);
        row.put("beVip", ip);
        row.put("feVip", ip);
        row.put("outboundProxy", ip + ":5060");
        row.put("stationRegistrar", ip + ":5070");
        return row;
    }

    /**
     * There is no ORDER BY. The tests only compare lists with at most one row, so order never
     * matters.
     */
    private List<Map<String, Object>> popRows() {
        return jdbc.queryForList("SELECT region, coreVip, beVip, feVip, outboundProxy, stationRegistrar FROM ConfigPop");
    }

    /**
     * The table name is concatenated into the SQL. Callers pass only fixed names.
     */
    private int count(String table) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
    }

    /** The POP's frontend got exactly one request, carrying the body as this frontend received it. */
    private static void assertForwarded(String method, String path, String body) throws IOException {
        // Exactly one request, so a duplicate or extra forward fails the test.
        assertEquals(1, popRequests.size());
        String request = popRequests.get(0);
        // The request itself is the failure message, which shows what actually arrived.
        assertTrue(request, request.startsWith(method + " " + path + " "));
        // The body starts after "METHOD path ". For POST and /frontend/rs/svc/farm/f1 that is
        // offset 4 + 24 + 2 = 30.
        assertEquals(json.readTree(body), json.readTree(request.substring(method.length() + path.length() + 2)));
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        // Content-Length is the file size. An empty file passes 0, which HttpServer takes as a
        // chunked body of any length.
        ex.sendResponseHeaders(200, body.length);
        // Closing the stream completes the exchange, so the try-with-resources is what ends each
        // reply.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
