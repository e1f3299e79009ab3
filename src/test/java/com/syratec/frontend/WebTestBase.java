package com.syratec.frontend;

import com.syratec.frontend.controller.MDCFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import stubs.FreeSwitchStub;
import stubs.VccStub;

/**
 * The program's own web context (WEB-INF/frontend-servlet.xml) on the MariaDB of scripts/db.sh,
 * with the FreeSWITCH and VCC stand-ins on the ports of conf/frontend.properties, and the frontend
 * of a POP (ATL) on 127.0.0.2:8080, played by a small server that records what is forwarded to it.
 * Every test starts on empty tables and cleared stand-ins.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/frontend-servlet.xml")
public abstract class WebTestBase {
    /**
     * Static and set only once, so the servers and their ports outlive each test class and are
     * reused by the next class in the same JVM.
     */
    protected static FreeSwitchStub fs;
    protected static VccStub vcc;
    /** "METHOD /path body" of each request the POP's frontend received. */
    protected static final List<String> popRequests = new CopyOnWriteArrayList<>();

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSource dataSource;

    protected MockMvc mvc;
    protected JdbcTemplate jdbc;

    @BeforeClass
    public static void startStubs() throws Exception {
        // @BeforeClass runs again for every subclass. Without this check, the next class would try
        // to bind the same ports and fail.
        if (fs == null) {
            fs = FreeSwitchStub.start(8088);
            vcc = VccStub.start(8090);
            HttpServer popFrontend = HttpServer.create(new InetSocketAddress("127.0.0.2", 8080), 0);
            // Any path under /frontend/ is recorded with its method, its path without the query,
            // and its body. Each one is answered 200 with a success body.
            popFrontend.createContext("/frontend/", ex -> {
                popRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                        + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] body = "{\"httpResponseCode\":200,\"response\":\"SUCCESS\",\"responseMessage\":\"SUCCESS\"}"
                        .getBytes(StandardCharsets.UTF_8);
                // The exact length is sent so the client reads a fixed-length body, and closing
                // the stream completes the exchange.
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
            popFrontend.start();
        }
    }

    @Before
    public void cleanUp() {
        // MockMvc built from the context does not run web.xml filters, so MDCFilter is added here
        // to let requests pass through it as in the deployed application.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(new MDCFilter()).build();
        jdbc = new JdbcTemplate(dataSource);
        // Rows are deleted from whatever tables SHOW TABLES lists, so a new table is emptied too
        // without a change here.
        for (String table : jdbc.queryForList("SHOW TABLES", String.class)) {
            jdbc.execute("DELETE FROM " + table);
        }
        // Clearing the logs keeps commands and requests from an earlier test out of this test's
        // assertions.
        fs.clear();
        vcc.clear();
        popRequests.clear();
    }

    protected ResultActions send(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** Farm farm1 (every address 127.0.0.1, region SCL) and its domain dom1 reporting to the VCC stand-in. */
    protected void addFarmAndDomain() throws Exception {
        send(post("/rs/svc/farm/farm1"), "{\"region\":\"SCL\",\"coreVip\":\"127.0.0.1\",\"beVip\":\"127.0.0.1\","
                + "\"feVip\":\"127.0.0.1\",\"outboundProxy\":\"127.0.0.1\",\"stationRegistrar\":\"127.0.0.1\"}")
                .andExpect(status().isOk());
        send(post("/rs/svc/domain/dom1"), "{\"domainId\":\"dom1\",\"farmId\":\"farm1\",\"domainName\":\"Domain one\","
                + "\"vccUrl\":\"http://127.0.0.1:8090/vcc\"}").andExpect(status().isOk());
    }

    /** The reply of a request that succeeded. */
    protected static String ok(String response) {
        // For example, ok("Successfully added user") gives exactly the reply that
        // UserControllerTest spells out for a successful add.
        return "{\"httpResponseCode\":200,\"response\":\"" + response + "\",\"responseMessage\":\"SUCCESS\"}";
    }

    /** The reply to an NVoipRuntimeException (BaseController). */
    protected static String error(long code, String message) {
        // For example, error(2200016, "x") gives httpResponseCode 500, a response made of the
        // fixed build-version text followed by "x", and responseMessage "Error code:2200016".
        return "{\"httpResponseCode\":500,\"response\":\"Build Version:12.0.30 " + message
                + "\",\"responseMessage\":\"Error code:" + code + "\"}";
    }
}
