/*
 * Checks each conference route's reply as a parsed JSON map, and checks the exact ESL lines fs
 * records for it, each prefixed with the receiving host. Each test first runs createConference(),
 * which clears fs at its end, so the recorded commands come only from the route under test;
 * addDialog and addMember then add calls and members. Refusals are checked two ways: through
 * assertRejected when the HTTP status itself carries the error, and through view() maps when the
 * reply arrives as HTTP 200 with an error code in the body. One test stops fs and starts it again
 * on port 8088 in a finally block.
 */
package com.syratec.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.InetAddresses;
import com.syratec.frontend.manager.ConfManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import stubs.FreeSwitchStub;

/**
 * Conference control on a conference made as a user makes it: farm f1 (core 127.0.0.1), domain d1
 * and PUT createConference. The media side then leaves the conference on FreeSWITCH 127.0.0.2 with
 * inbound leg inb-1, which is set here on the row; members and call dialogs come from that side too
 * (dialogs through the /add_sip_dialog callback, members as rows).
 */
public class ConferenceControllerTest extends WebTestBase {
    /**
     * The media server the conference lives on; createConference stores it in the row's ipv4 as a
     * packed integer.
     */
    private static final String CONF_FS = "127.0.0.2";
    /**
     * The inbound leg uuid set on the conference row. The media commands name this leg, not the
     * conference.
     */
    private static final String INB = "inb-1";
    /**
     * The event id every route path carries, and the one the commands tag.
     */
    private static final String EV = "ev1";
    private static final ObjectMapper json = new ObjectMapper();

    @Test
    public void mediaJobsSendTheirCommandToTheConferenceFreeSwitch() throws Exception {
        String conf = createConference();
        String c = CONF_FS + " ";
        // Shared by playTone and stopPlayTone. The dcb1 of -10 appears as v=-10 in the tone
        // stream.
        String tone = json("freq1", "440", "duration", "500", "dcb1", "-10");
        // The expected ASR part of the startRecg and playAndRecg commands. The
        // Confidence-Threshold header becomes a param line, and g1 and yesno become the grammar
        // lines.
        String recg = "set:fire_asr_events=true,set:detect_speech_close_asr=true,set:asr_event_id=ev1"
                + ",detect_speech:init\\\\sunimrcp:nuance5-mrcp2,detect_speech:param\\\\sstart-recognize\\\\sfalse"
                + ",detect_speech:param\\\\sdefine-grammar\\\\strue,detect_speech:param\\\\sConfidence-Threshold\\\\s0.5"
                + ",detect_speech:grammar\\\\sinline:g1\\\\syesno,detect_speech:grammaron\\\\syesno,detect_speech:resume";
        // LinkedHashMap keeps the key order, so the serialized body is stable. playRecgBody copies
        // it and adds the play keys.
        Map<String, Object> recgBody = new LinkedHashMap<>();
        recgBody.put("headers", Collections.singletonMap("Confidence-Threshold", "0.5"));
        recgBody.put("recgParams", Arrays.asList(map("content-id", "yesno", "grammar", "g1")));
        Map<String, Object> playRecgBody = new LinkedHashMap<>(recgBody);
        playRecgBody.put("playEventId", "pe1");
        playRecgBody.put("file", "/tmp/p.wav");

        // route, body (null: none), commands expected at the stand-in
        Object[][] jobs = {
            { "startMoh", json("moh", "jazz"), c + "uuid_broadcast inb-1 phrase:play_moh:jazz" },
            { "stopMoh", json("moh", "jazz"), c + "uuid_break inb-1 all" },
            { "play", json("file", "/tmp/a.wav"), c + "uuid_broadcast inb-1 /tmp/a.wav|event_id=ev1|backend_api=play" },
            { "pausePlay", json("file", "/tmp/a.wav"), c + "uuid_fileman inb-1 pause" },
            { "resumePlay", json("file", "/tmp/a.wav"), c + "uuid_fileman inb-1 pause" },
            { "stopPlay", json("file", "/tmp/a.wav"), c + "uuid_fileman inb-1 stop" },
            { "playTone", tone,
                c + "uuid_broadcast inb-1 tone_stream://v=-10;%(500,0,440,0);|event_id=ev1|backend_api=playTone aleg" },
            { "playTone", json("type", "RINGING"),
                c + "uuid_broadcast inb-1 tone_stream://%(2000,4000,440,480);loops=-1|event_id=ev1|backend_api=playTone aleg" },
            { "stopPlayTone", tone, c + "uuid_fileman inb-1 stop" },
            { "playTTS", json("ssml", "<speak><voice name='Tom'>hi</voice></speak>"),
                c + "uuid_transfer inb-1 set:tts_engine=unimrcp:nuance5-mrcp2,set:tts_voice=tom,set:current_eventid=ev1"
                        + ",speak:<speak><voice\\\\sname=\\\\qTom\\\\q>hi</voice></speak>,park inline" },
            { "stopPlayTTS", null, c + "uuid_setvar_multi inb-1 current_eventid=ev1", c + "uuid_break inb-1" },
            { "stopRecord", json("file", "/rec/c.wav"), c + "uuid_record inb-1 stop /rec/c.wav" },
            { "pauseRecord", json("file", "/rec/c.wav"), c + "conference " + conf + "  recording pause /rec/c.wav" },
            { "resumeRecord", json("file", "/rec/c.wav"), c + "conference " + conf + "  recording resume /rec/c.wav" },
            { "startRecg", json.writeValueAsString(recgBody), c + "uuid_transfer inb-1 " + recg + ",park inline" },
            { "playAndRecg", json.writeValueAsString(playRecgBody), c + "uuid_transfer inb-1 " + recg
                    + ",playback:/tmp/p.wav|event_id=pe1|backend_api=play,park inline" },
            { "stopRecg", null, c + "uuid_transfer inb-1 detect_speech:stop,park inline" },
            { "startInputTimers", null, c + "uuid_transfer inb-1 detect_speech:start-input-timers,park inline" },
        };
        // Each job is checked on its own, with fs cleared first and the route name as the
        // assertion message.
        for (Object[] job : jobs) {
            fs.clear();
            String route = (String) job[0];
            assertEquals(route, sent(), call(put(path(conf, route)), (String) job[1]));
            // Every expected line from index 2 on is compared as one ordered list, so extra or
            // reordered commands fail.
            assertEquals(route, Arrays.asList(Arrays.copyOfRange(job, 2, job.length)), fs.commands());
        }
    }

    @Test
    public void recordSetsTheRecordingVariablesStartsItAndKeepsTheVccRecordInfo() throws Exception {
        String conf = createConference();

        // recMaxTime 30 goes out as 31. conf_id in RECORD_COMMENT is the conference id, and callId
        // is left empty.
        assertEquals(sent(), call(put(path(conf, "record")),
                json("file", "/rec/c.wav", "recMaxTime", "30", "vccRecordInfo", "info-1")));

        String file = "/rec/c.wav|event_id=ev1|backend_api=record";
        assertEquals(Arrays.asList(
                CONF_FS + " uuid_setvar_multi inb-1 RECORD_FILE=" + file + ";playback_delimiter=|"
                        + ";RECORD_FINAL_TIMEOUT_MS=0;RECORD_INITIAL_TIMEOUT_MS=0;RECORD_SILENCE_THRESHOLD=-1"
                        + ";RECORD_STEREO=false;RECORD_COMMENT=user_id=&conf_id=" + conf + "&event_id=ev1"
                        + "&vcc_url=http%3A%2F%2F127.0.0.1%3A8090%2Fvcc&name=RECORD_DONE&uuid=inb-1&callId="
                        + "&playfile=%2Frec%2Fc.wav%7Cevent_id%3Dev1%7Cbackend_api%3Drecord"
                        + "&RECORD_REGION=DC&RECORD_STEREO=false&RECORD_IN_G711=false",
                CONF_FS + " uuid_record inb-1 start " + file + " 31"), fs.commands());
        // vccRecordInfo is not sent to FreeSWITCH, but get gives it back as recordInfo.
        assertEquals("info-1", call(get("/rs/svc/conference/" + conf + "/get"), null).get("recordInfo"));
    }

    @Test
    public void updateVccUrlSetsItOnTheConference() throws Exception {
        String conf = createConference();

        assertEquals(sent(), call(put(path(conf, "updateVccUrl")), json("vccUrl", "http://127.0.0.1:8090/vcc2")));

        // Sent to the conference through the conference command, not to the inbound leg.
        assertEquals(Arrays.asList(CONF_FS + " conference " + conf + "  set_vcc_url http://127.0.0.1:8090/vcc2"),
                fs.commands());
    }

    @Test
    public void addTransfersACallOnTheSameFreeSwitchAndOriginatesToOneElsewhere() throws Exception {
        String conf = createConference();
        // call-a is on the conference's own server, while call-b is on another one.
        addDialog("call-a", "uuid-a", CONF_FS, "1001");
        addDialog("call-b", "uuid-b", "127.0.0.3", "1002");

        assertEquals(sent(), call(put(path(conf, "add")), json("list", "call-a,call-b")));

        List<String> cmds = fs.commands();
        assertEquals(cmds.toString(), 3, cmds.size());
        // A call on the same server is transferred straight into the conference.
        assertEquals(CONF_FS + " uuid_transfer uuid-a  conference:" + conf + " inline", cmds.get(0));
        assertEquals(CONF_FS + " originate {origination_caller_id_name=uuid-b,origination_caller_id_number='FS',conf_id="
                + conf + ",jitterbuffer_msec=120:200:20}sofia/sipinterface/1002@127.0.0.3 &park()", cmds.get(1));
        // The new leg's uuid is only made at originate time, so only its 36-character form is
        // matched.
        assertTrue(cmds.get(2), cmds.get(2).matches(
                "127\\.0\\.0\\.2 uuid_transfer [0-9a-f-]{36}  conference:" + conf + " inline"));
    }

    @Test
    public void kickRemovesTheMemberAndParksItsCall() throws Exception {
        String conf = createConference();
        // a SIP call id with '@' and dots, kept whole by the route
        String callId = "a1b2@10.0.0.9";
        addDialog(callId, "uuid-k", "127.0.0.3", "1001");
        // Member id 7 is the id the conference kick command names.
        addMember(conf, 7, "uuid-k", callId);

        assertEquals(view(200, "Sent Originate request", "ESL request sent"),
                call(put("/rs/svc/conference/" + conf + "/event/" + EV + "/kick/" + callId), null));

        // The kick goes to the conference server by member id, and the park goes to the member
        // call's own server.
        assertEquals(Arrays.asList(CONF_FS + " conference " + conf + "  kick 7",
                "127.0.0.3 uuid_transfer uuid-k park inline"), fs.commands());
    }

    @Test
    public void deleteHangsUpTheInboundLegAndForgetsTheConference() throws Exception {
        String conf = createConference();

        // Delete kills the inbound leg and removes the conference row.
        assertEquals(sent(), call(delete("/rs/svc/conference/" + conf + "/event/" + EV), null));

        assertEquals(Arrays.asList(CONF_FS + " uuid_kill inb-1"), fs.commands());
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM StateConference", Integer.class));
        // gone: a second delete finds nothing and sends nothing
        fs.clear();
        // The second delete gets the same not-found reply as an unknown conference.
        assertEquals(notFound(conf), call(delete("/rs/svc/conference/" + conf + "/event/" + EV), null));
        assertEquals(Collections.emptyList(), fs.commands());
    }

    @Test
    public void getListsTheMembers() throws Exception {
        String conf = createConference();
        addMember(conf, 1, "uuid-1", "call-1");
        addMember(conf, 2, "uuid-2", "call-2");

        Map<String, Object> reply = call(get("/rs/svc/conference/" + conf + "/get"), null);

        assertEquals(conf, reply.get("confId"));
        List<?> members = (List<?>) reply.get("members");
        // Sorted before comparing, so the check does not depend on member order in the reply.
        assertEquals(Arrays.asList("uuid-1", "uuid-2"), members.stream().sorted().collect(Collectors.toList()));
        // No record has stored any info yet, so recordInfo is null.
        assertNull(reply.get("recordInfo"));
    }

    /** Unknown conferences, and a conference the media side has not yet set up, get a 500 and no command. */
    @Test
    public void conferenceWithoutMediaStateIsRefused() throws Exception {
        assertEquals(notFound("nope"), call(put(path("nope", "play")), json("file", "/tmp/a.wav")));
        assertEquals(notFound("nope"), call(get("/rs/svc/conference/nope/get"), null));

        String conf = createConference();
        // Sets ipv4 to 0 and removes the inbound leg. Every route must then refuse, and delete
        // leaves the row in place.
        jdbc.update("UPDATE StateConference SET ipv4=0, inboundUuid=NULL WHERE conferenceUid=?", conf);
        assertEquals(notFound(conf), call(put(path(conf, "play")), json("file", "/tmp/a.wav")));
        assertEquals(notFound(conf), call(put(path(conf, "stopRecg")), null));
        assertEquals(notFound(conf), call(delete("/rs/svc/conference/" + conf + "/event/" + EV), null));
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM StateConference", Integer.class));
        addDialog("call-a", "uuid-a", CONF_FS, "1001");
        // add is refused for the conference state even though call-a is a known call.
        assertEquals(notFound(conf), call(put(path(conf, "add")), json("list", "call-a")));
        assertEquals(Collections.emptyList(), fs.commands());
    }

    /** Missing keys, a tone without duration, unknown calls and values that would break the command line. */
    @Test
    public void badRequestsSendNothing() throws Exception {
        String conf = createConference();

        // Missing file, empty moh, a tone without duration and a record without file are all
        // refused at HTTP 404.
        assertRejected(404, put(path(conf, "play")), "{}");
        assertRejected(404, put(path(conf, "startMoh")), json("moh", ""));
        assertRejected(404, put(path(conf, "playTone")), json("freq1", "440"));
        assertRejected(404, put(path(conf, "record")), json("vccUrl", "x"));
        // A newline in file is refused in an HTTP 200 reply with body code 400; pauseRecord
        // refuses a space in file with 500.
        assertEquals(view(400, "Invalid file for the confId:", conf),
                call(put(path(conf, "play")), json("file", "a.wav\nuuid_kill x")));
        assertEquals(view(500, "Invalid file in conference pause record api", conf),
                call(put(path(conf, "pauseRecord")), json("file", "a.wav x")));
        // Unknown call ids in add and kick get 500 replies that name the call id.
        assertEquals(view(500, "Error getting the dialog details for the callid:", "call-x"),
                call(put(path(conf, "add")), json("list", "call-x")));
        assertEquals(view(500, "Error getting the dialogfor the  member callid:", "call-x"),
                call(put("/rs/svc/conference/" + conf + "/event/" + EV + "/kick/call-x"), null));
        assertEquals(Collections.emptyList(), fs.commands());
    }

    /** A name or event id that would split the originate's variable block makes no conference. */
    @Test
    public void createConferenceRefusesValuesThatWouldBreakTheOriginate() throws Exception {
        createConference();

        // A comma in the conference name or in the event id is refused with 400. The conference
        // count stays at the one made first.
        assertRejected(400, put("/rs/svc/domain/d1/event/" + EV + "/createConference"), json("confName", "c2,x"));
        assertRejected(400, put("/rs/svc/domain/d1/event/e,1/createConference"), json("confName", "c3"));
        assertEquals(Collections.emptyList(), fs.commands());
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM StateConference", Integer.class));
    }

    /** When the conference FreeSWITCH does not answer the originate, add says so and leaves the call's row alone. */
    @Test
    public void addReportsAFailedOriginate() throws Exception {
        String conf = createConference();
        addDialog("call-b", "uuid-b", "127.0.0.3", "1002");
        // Saved so that the finally block can restore it.
        int type = ConfManager.instance().getDataCenterType();
        // With fs stopped, the originate for call-b gets no answer.
        fs.stop();
        try {
            assertEquals(view(500, "Error originating the call into the conference for the callid:", "call-b"),
                    call(put(path(conf, "add")), json("list", "call-b")));
            // a POP frontend, given the list the data-center frontend made
            ConfManager.instance().setDataCenterType(0);
            // With data-center type 0, add takes newlist entries of the form uuid:ip:to-user and
            // names the uuid in its error.
            assertEquals(view(500, "Error originating the call into the conference for the uuid:", "uuid-b"),
                    call(put(path(conf, "add")), json("list", "call-b", "newlist", "uuid-b:127.0.0.3:1002")));
        } finally {
            ConfManager.instance().setDataCenterType(type);
            // Started again in finally, so later tests find fs running even if an assertion
            // failed.
            fs = FreeSwitchStub.start(8088);
        }
        // haUuid stays null after both failed originates.
        assertNull(jdbc.queryForObject("SELECT haUuid FROM StateDialog WHERE callId='call-b'", String.class));
    }

    // ---- helpers

    /** Farm, domain and conference through the program's routes; then ipv4 and inbound leg as the media side sets them. */
    private String createConference() throws Exception {
        call(post("/rs/svc/farm/f1"), "{\"region\":\"SCL\",\"coreVip\":\"127.0.0.1\",\"beVip\":\"127.0.0.1\","
                + "\"feVip\":\"127.0.0.1\",\"outboundProxy\":\"127.0.0.1\",\"stationRegistrar\":\"127.0.0.1\"}");
        call(post("/rs/svc/domain/d1"), json("domainId", "d1", "farmId", "f1", "domainName", "Domain One",
                "vccUrl", "http://127.0.0.1:8090/vcc"));
        // The reply's responseMessage has the form conferenceId:<id>, and the prefix is cut off to
        // get the id.
        Map<String, Object> created = call(put("/rs/svc/domain/d1/event/" + EV + "/createConference"), null);
        assertEquals(200, created.get("httpResponseCode"));
        String conf = ((String) created.get("responseMessage")).substring("conferenceId:".length());
        // ipv4 is stored as the address packed into an int by Guava's coerceToInteger.
        jdbc.update("UPDATE StateConference SET ipv4=?, inboundUuid=? WHERE conferenceUid=?",
                InetAddresses.coerceToInteger(InetAddresses.forString(CONF_FS)), INB, conf);
        // Cleared so that commands sent during setup do not count in the tests.
        fs.clear();
        return conf;
    }

    /** A confirmed inbound call dialog as FreeSWITCH reports it through the callback. */
    private void addDialog(String callId, String uuid, String ipv4, String toUser) throws Exception {
        // The contact is sip:<toUser>@<ipv4>, the user and host that add's originate for call-b
        // targets.
        MockHttpServletRequestBuilder req = get("/add_sip_dialog").param("ipv4", ipv4).param("call_id", callId)
                .param("uuid", uuid).param("sip_to_user", toUser).param("sip_from_user", "5551234")
                .param("state", "confirmed").param("direction", "inbound")
                .param("contact", "sip:" + toUser + "@" + ipv4).param("region", "SCL").param("domain_uid", "d1");
        // These callback parameters are sent present but empty.
        for (String p : new String[] { "sip_to_host", "sip_to_tag", "sip_from_host", "sip_from_tag", "contact_user",
                "contact_host", "profile_name", "hostname", "presence_id", "presence_data", "call_info", "rcd",
                "call_info_state" }) {
            req.param(p, "");
        }
        // The callback must answer with body code 200.
        assertEquals(200, call(req, null).get("httpResponseCode"));
    }

    /**
     * Members are inserted straight into the table; no route creates them in these tests.
     */
    private void addMember(String conf, int id, String uuid, String callId) {
        jdbc.update("INSERT INTO StateConferenceMember (conferenceUid, id, uuid, callId) VALUES (?,?,?,?)",
                conf, id, uuid, callId);
    }

    private static String path(String conf, String route) {
        return "/rs/svc/conference/" + conf + "/event/" + EV + "/" + route;
    }

    /**
     * Requires HTTP 200 and then parses the body into a map, so error replies that come with 200
     * are checked by comparing maps. A null body sends no content type.
     */
    private Map<String, Object> call(MockHttpServletRequestBuilder req, String body) throws Exception {
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        String reply = mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = json.readValue(reply, LinkedHashMap.class);
        return map;
    }

    /** The rejection's ExceptionView becomes the reply (BaseController). */
    private void assertRejected(int code, MockHttpServletRequestBuilder req, String body) throws Exception {
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        // Both the HTTP status and the body's httpResponseCode must equal code.
        String reply = mvc.perform(req).andExpect(status().is(code)).andReturn().getResponse().getContentAsString();
        assertEquals(code, json.readValue(reply, LinkedHashMap.class).get("httpResponseCode"));
    }

    private static Map<String, Object> sent() {
        return view(200, "Sent ESL request", "ESL request sent");
    }

    private static Map<String, Object> notFound(String conf) {
        return view(500, "Error getting the conference details for the confId:", conf);
    }

    /**
     * Builds the reply map in the reply's key order; map equality ignores order anyway.
     */
    private static Map<String, Object> view(int code, String response, String message) {
        return map("httpResponseCode", code, "response", response, "responseMessage", message);
    }

    /**
     * Arguments alternate key, value; an odd count throws on kv[i + 1].
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Serializes the pairs in order. For example, json("moh", "jazz") gives {"moh":"jazz"}.
     */
    private static String json(Object... kv) throws Exception {
        return json.writeValueAsString(map(kv));
    }
}
