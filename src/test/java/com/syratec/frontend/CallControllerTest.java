/*
 * Drives the call-control REST routes under /rs/svc/call through MockMvc and checks the ESL
 * command lines each route sends to FreeSWITCH, as fs records them with the target host in front.
 * Calls are first made to exist the way the media server reports them: early() and answered() hit
 * the dialog callbacks, bridged() links two uuids, and some tests edit StateDialog rows directly
 * with jdbc. Each test then clears or slices fs's record so that only the route's own commands are
 * compared. It reads StateDialog columns back to check what the route stored. Refused requests are
 * checked through the error code and text of the reply, and by fs staying empty.
 */
package com.syratec.frontend;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class CallControllerTest extends WebTestBase {

    /**
     * Parses reply bodies into JSON trees, both for the error text in refused() and for the
     * whole-body comparison in the get test.
     */
    private static final ObjectMapper json = new ObjectMapper();
    /**
     * Body returned by the dialog callbacks. It is compared as an exact string, so field order and
     * spacing must match.
     */
    private static final String STATE_OK = reply(200, "SUCCESS", "SUCCESS");
    /**
     * Body returned by most media routes once their command has gone out.
     */
    private static final String SENT = reply(200, "Sent ESL request", "ESL request sent");
    /**
     * Body returned by bridge and connectToAI, which originate or bridge legs instead of sending a
     * single media command.
     */
    private static final String ORIGINATED = reply(200, "Sent Originate request", "ESL request sent");
    /**
     * This opening of a startRecg body is left unclosed so that playAndRecg can append its own
     * keys. Each use closes it with its own tail.
     */
    private static final String RECG = "{\"recgParams\":[{\"content-id\":\"g1\",\"grammar\":\"builtin:digits\"}]";

    /** Route under /rs/svc/call/c1, body, then what must reach FreeSWITCH (each within one command line). */
    private static final String[][] MEDIA = {
        {"/event/ev1/stopPlayTone", "{}", "uuid_fileman u1 stop"},
        {"/event/ev1/startMoh", "{\"moh\":\"jazz\"}", "uuid_broadcast u1 phrase:play_moh:jazz"},
        {"/event/ev1/stopMoh", "{}", "uuid_break u1 all"},
        {"/event/ev1/playTTS", "{\"ssml\":\"<voice name='Emma'>hi</voice>\"}",
            "uuid_transfer u1 set:tts_engine=unimrcp:nuance5-mrcp2,set:tts_voice=emma,set:current_eventid=ev1,speak:<voice"},
        {"/event/ev1/stopPlayTTS", "{}", "uuid_setvar u1 current_eventid ev1", "uuid_break u1"},
        {"/event/ev1/play", "{\"file\":\"/tmp/a.wav\"}", "uuid_broadcast u1 /tmp/a.wav|event_id=ev1|backend_api=play"},
        {"/event/ev1/pausePlay", "{}", "uuid_fileman u1 pause"},
        {"/event/ev1/resumePlay", "{}", "uuid_fileman u1 pause"},
        {"/event/ev1/stopPlay", "{\"file\":\"/tmp/a.wav\"}", "uuid_fileman u1 stop"},
        {"/event/ev1/playLoginTones", "{}",
            "uuid_broadcast u1 tone_stream://v=0;%(200,0,500,0);", "|event_id=ev1|backend_api=playLoginTones aleg"},
        {"/playAndHangup", "{\"playFile\":\"/tmp/bye.wav\"}", "uuid_broadcast u1 playback::/tmp/bye.wav", "uuid_kill u1"},
        {"/event/ev1/stopRecord", "{\"file\":\"/tmp/r.wav\"}", "uuid_record u1 stop /tmp/r.wav"},
        {"/event/ev1/startRecg", RECG + "}",
            "uuid_transfer u1 set:fire_asr_events=true,set:detect_speech_close_asr=true,set:asr_event_id=ev1,",
            ",detect_speech:resume inline"},
        {"/event/ev1/playAndRecg", RECG + ",\"file\":\"/tmp/p.wav\",\"playEventId\":\"ev2\"}",
            "uuid_transfer u1 set:fire_asr_events=true,",
            ",detect_speech:resume,playback:/tmp/p.wav|event_id=ev2|backend_api=play inline"},
        {"/event/ev1/stopRecg", "{}", "uuid_transfer u1 detect_speech:stop inline"},
        {"/event/ev1/startInputTimers", "{}", "uuid_transfer u1 detect_speech:start-input-timers inline"},
        {"/event/ev1/startDetectSilence", "{\"silence-hits\":200,\"timeout\":5000,\"repeat\":true}",
            "uuid_transfer u1 set:continous_detection=true,detect_silence:100\\s10\\s5000 inline"},
        {"/event/ev1/stopDetectSilence", "{}", "uuid_setvar_multi u1 detect_silence_active=false;continous_detection=false"},
        {"/event/ev1/answer", "{\"vccUrl\":\"http://127.0.0.1:8090/vcc2\"}",
            "uuid_break u1 all", "uuid_setvar_multi u1 vcc_url=http://127.0.0.1:8090/vcc2", "uuid_answer u1"},
        {"/event/ev1/hangup", "{\"cause\":\"BUSY\"}", "uuid_kill u1 USER_BUSY"},
        {"/setVariables", "{\"cmd\":\"uuid_setvar u1 hold_music local_stream://moh\"}",
            "uuid_setvar u1 hold_music local_stream://moh"},
        {"/event/ev1/updateVccUrl", "{\"vccUrl\":\"http://127.0.0.1:8090/vcc2\"}",
            "uuid_setvar u1 vcc_url http://127.0.0.1:8090/vcc2"},
    };

    /**
     * Builds the reply text with its fields in the order the replies carry, so it can be compared
     * with content().string exactly. For example, reply(200, "Sent ESL request", "ESL request
     * sent") gives {"httpResponseCode":200,"response":"Sent ESL request","responseMessage":"ESL
     * request sent"}.
     */
    private static String reply(int code, String response, String message) {
        return "{\"httpResponseCode\":" + code + ",\"response\":\"" + response + "\",\"responseMessage\":\"" + message + "\"}";
    }

    /**
     * Runs before each test, so every call below can name domain dom1 on a farm that already
     * exists.
     */
    @Before
    public void farmAndDomain() throws Exception {
        addFarmAndDomain();
    }

    /** An inbound call ringing on the media server ipv4, as FreeSWITCH reports it. */
    private void early(String callId, String uuid, String ipv4) throws Exception {
        // The user_uid is sent empty, and the callback must answer with STATE_OK or the test stops
        // here.
        mvc.perform(get("/add_sip_early_dialog").param("ipv4", ipv4).param("call_id", callId).param("uuid", uuid)
                .param("state", "early").param("domain_uid", "dom1").param("user_uid", "").param("direction", "inbound")
                .param("sip_to_user", "1001"))
                .andExpect(status().isOk()).andExpect(content().string(STATE_OK));
    }

    /** The same call once answered: FreeSWITCH adds the confirmed dialog. */
    private void answered(String callId, String uuid) throws Exception {
        early(callId, uuid, "127.0.0.1");
        MockHttpServletRequestBuilder request = get("/add_sip_dialog").param("ipv4", "127.0.0.1").param("call_id", callId)
                .param("uuid", uuid).param("state", "confirmed").param("direction", "inbound").param("sip_to_user", "1001")
                .param("sip_from_user", "4085550100").param("contact_user", "1001").param("domain_uid", "dom1");
        // These callback parameters are sent present but empty; only the values the tests rely on
        // are filled in above.
        for (String name : new String[] {"sip_to_host", "sip_to_tag", "sip_from_host", "sip_from_tag", "contact_host",
                "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"}) {
            request.param(name, "");
        }
        mvc.perform(request).andExpect(status().isOk()).andExpect(content().string(STATE_OK));
    }

    /** FreeSWITCH reporting that uuid is bridged to bridgeUuid. */
    private void bridged(String uuid, String bridgeUuid) throws Exception {
        // Reports the bridge from uuid's side only, with an empty ha_uuid and region SCL.
        mvc.perform(get("/update_sip_dialog1").param("uuid", uuid).param("bridge_uuid", bridgeUuid).param("ha_uuid", "")
                .param("region", "SCL"))
                .andExpect(status().isOk()).andExpect(content().string(STATE_OK));
    }

    private ResultActions call(String path, String body) throws Exception {
        // Every call route is a PUT with a JSON body. The path starts with the call id, for
        // example a/event/ev1/bridge/b.
        return mvc.perform(put("/rs/svc/call/" + path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** The error text of a refused request's reply (BaseController turns its ExceptionView into it). */
    private String refused(int code, String path, String body) throws Exception {
        // Both the HTTP status and the httpResponseCode in the body must equal code. The response
        // field holds the error name, for example CallPlayModelCanNotFindFile.
        String reply = call(path, body).andExpect(status().is(code)).andReturn().getResponse().getContentAsString();
        assertEquals(code, json.readTree(reply).get("httpResponseCode").asInt());
        return json.readTree(reply).get("response").asText();
    }

    private static List<String> on(String host, String... commands) {
        String[] lines = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            lines[i] = host + " " + commands[i];
        }
        return Arrays.asList(lines);
    }

    /**
     * DISTINCT folds several rows of one uuid that hold the same value into one, so the
     * singleton-list checks fail only when the values differ. The column name is pasted into the
     * SQL, so only fixed names are passed.
     */
    private List<String> dialogColumn(String column, String uuid) {
        return jdbc.queryForList("SELECT DISTINCT " + column + " FROM StateDialog WHERE uuid=?", String.class, uuid);
    }

    @Test
    public void bridgeJoinsTwoAnsweredCallsOnTheirMediaServer() throws Exception {
        answered("a", "a1");
        answered("b", "b1");
        // Drops the commands sent while the calls were set up, so that only the bridge's own
        // commands are compared.
        fs.clear();

        call("a/event/ev1/bridge/b", "{}").andExpect(status().isOk()).andExpect(content().string(ORIGINATED));
        assertEquals(on("127.0.0.1", "uuid_getvar a1 current_application", "uuid_getvar b1 current_application",
                "uuid_setvar_multi a1 current_eventid=ev1", "uuid_setvar_multi b1 current_eventid=ev1", "uuid_bridge a1 b1"),
                fs.commands());
        // The bridge is stored on both dialog rows, each naming the other leg.
        assertEquals(Collections.singletonList("b1"), dialogColumn("bridgeUuid", "a1"));
        assertEquals(Collections.singletonList("a1"), dialogColumn("bridgeUuid", "b1"));
    }

    @Test
    public void bridgeAcrossMediaServersOriginatesTheOtherLegToTheCallsServer() throws Exception {
        // No fs.clear() is needed: the size check of 4 below also shows that these early dialogs
        // sent no commands.
        early("a", "a1", "127.0.0.1");
        early("b", "b1", "127.0.0.2");

        call("a/event/ev1/bridge/b", "{}").andExpect(status().isOk()).andExpect(content().string(ORIGINATED));
        List<String> commands = fs.commands();
        assertEquals(4, commands.size());
        assertEquals("127.0.0.1 uuid_setvar_multi a1 current_eventid=ev1", commands.get(0));
        assertEquals("127.0.0.2 uuid_setvar_multi b1 current_eventid=ev1", commands.get(1));
        assertEquals("127.0.0.1 originate {origination_caller_id_name=b1,origination_caller_id_number='FS'"
                + ",hangup_after_bridge=true,event_id=ev1,backend_api=bridge,jitterbuffer_msec=120:200:20}"
                + "sofia/sipinterface/1001@127.0.0.2 &park()", commands.get(2));
        // The new leg's uuid is only made at originate time, so it is read from the bridge command
        // and then checked against bridgeUuid and haUuid.
        assertTrue(commands.get(3), commands.get(3).startsWith("127.0.0.1 uuid_bridge a1 "));
        String newLeg = commands.get(3).substring("127.0.0.1 uuid_bridge a1 ".length());
        assertEquals(Collections.singletonList(newLeg), dialogColumn("bridgeUuid", "a1"));
        assertEquals(Collections.singletonList(newLeg), dialogColumn("haUuid", "a1"));
    }

    @Test
    public void bridgeWithReplacesOriginatesToTheOtherLegsContactHost() throws Exception {
        early("a", "a1", "127.0.0.1");
        early("b", "b1", "127.0.0.2");
        // Both legs answered, b's contact host 192.168.1.20 packed as the table holds it.
        jdbc.update("UPDATE StateDialog SET state = 1");
        jdbc.update("UPDATE StateDialog SET contactHost = -1062731500 WHERE uuid = 'b1'");
        // With INVITE_WITH_REPLACES enabled for dom1, the originate carries a Replaces header
        // naming b and goes to b's contact host instead of its media server.
        mvc.perform(put("/rs/svc/feature/INVITE_WITH_REPLACES/domain/dom1/enable")).andExpect(status().isOk());
        fs.clear();

        call("a/event/ev1/bridge/b", "{}").andExpect(status().isOk()).andExpect(content().string(ORIGINATED));
        String originate = fs.commands().stream().filter(c -> c.startsWith("127.0.0.1 originate {sip_h_Replaces=b;"))
                .findFirst().orElse(fs.commands().toString());
        assertTrue(originate, originate.endsWith("}sofia/sipinterface/1001@192.168.1.20 &park()"));
    }

    @Test
    public void breakBridgeParksBothLegsOfABridgedCall() throws Exception {
        early("a", "a1", "127.0.0.1");
        early("b", "b1", "127.0.0.1");

        // Before any bridge is reported, breakBridge still tags a1 with the event id, sends
        // nothing else and answers "Call not bridged".
        call("a/event/ev1/breakBridge/b", "{}").andExpect(status().isOk())
                .andExpect(content().string(reply(200, "Call not bridged", "OK")));
        assertEquals(on("127.0.0.1", "uuid_setvar_multi a1 current_eventid=ev1"), fs.commands());

        // Once the bridge is reported, each leg is parked inline and then asked for its current
        // application, a1 first.
        bridged("a1", "b1");
        fs.clear();
        call("a/event/ev2/breakBridge/b", "{}").andExpect(status().isOk()).andExpect(content().string(SENT));
        assertEquals(on("127.0.0.1", "uuid_setvar_multi a1 current_eventid=ev2", "uuid_transfer a1 park inline",
                "uuid_getvar a1 current_application", "uuid_transfer b1 park inline", "uuid_getvar b1 current_application"),
                fs.commands());
    }

    @Test
    public void playToneNeedsADurationOnlyForAFrequency() throws Exception {
        early("a", "a1", "127.0.0.1");

        // A named type such as RINGING needs no duration.
        call("a/event/ev1/playTone", "{\"type\":\"RINGING\"}").andExpect(status().isOk()).andExpect(content().string(SENT));
        assertEquals(on("127.0.0.1",
                "uuid_broadcast a1 tone_stream://%(2000,4000,440,480);loops=-1|event_id=ev1|backend_api=playTone aleg"),
                fs.commands());

        fs.clear();
        // A bare frequency without a duration is refused with 404, before anything is sent.
        assertEquals("CallPlayToneModelCanNotFindDuration", refused(404, "a/event/ev1/playTone", "{\"freq1\":\"440\"}"));
        assertEquals(Collections.emptyList(), fs.commands());

        call("a/event/ev1/playTone", "{\"freq1\":\"440\",\"duration\":\"500\"}").andExpect(status().isOk())
                .andExpect(content().string(SENT));
        assertEquals(on("127.0.0.1",
                "uuid_broadcast a1 tone_stream://%(500,0,440,0);|event_id=ev1|backend_api=playTone aleg"), fs.commands());
    }

    @Test
    public void mediaJobsSendTheirCommandsToTheCallsMediaServer() throws Exception {
        early("c1", "u1", "127.0.0.1");
        for (String[] job : MEDIA) {
            fs.clear();
            call("c1" + job[0], job[1]).andExpect(status().isOk())
                    .andExpect(content().string(containsString("{\"httpResponseCode\":200,")));
            List<String> commands = fs.commands();
            for (int i = 2; i < job.length; i++) {
                boolean sent = false;
                for (String command : commands) {
                    sent |= command.startsWith("127.0.0.1 ") && command.contains(job[i]);
                }
                // On failure, the message names the route, the missing piece and every command
                // that was sent.
                assertTrue(job[0] + " sent no [" + job[i] + "] but " + commands, sent);
            }
        }
    }

    @Test
    public void recordSetsTheRecordingVariablesAndStartsTheRecording() throws Exception {
        early("a", "a1", "127.0.0.1");

        // recMaxTime 10 shows up as 11 in uuid_record, and the timeouts and threshold that were
        // not given go out as 0, 0 and -1. RECORD_COMMENT carries the vcc_url and the tagged file
        // name URL-encoded.
        call("a/event/ev1/record", "{\"file\":\"/tmp/r.wav\",\"vccRecordInfo\":\"info1\",\"recMaxTime\":\"10\"}")
                .andExpect(status().isOk()).andExpect(content().string(SENT));
        assertEquals(on("127.0.0.1",
                "uuid_setvar_multi a1 RECORD_FILE=/tmp/r.wav|event_id=ev1|backend_api=record;playback_delimiter=|"
                + ";RECORD_FINAL_TIMEOUT_MS=0;RECORD_INITIAL_TIMEOUT_MS=0;RECORD_SILENCE_THRESHOLD=-1;RECORD_STEREO=false"
                + ";RECORD_COMMENT=user_id=&conf_id=&event_id=ev1&vcc_url=http%3A%2F%2F127.0.0.1%3A8090%2Fvcc"
                + "&name=RECORD_DONE&uuid=a1&callId=a&playfile=%2Ftmp%2Fr.wav%7Cevent_id%3Dev1%7Cbackend_api%3Drecord"
                + "&RECORD_REGION=DC&RECORD_STEREO=false&RECORD_IN_G711=false",
                "uuid_record a1 start /tmp/r.wav|event_id=ev1|backend_api=record 11"), fs.commands());
        // vccRecordInfo is not sent to FreeSWITCH; it is kept on the dialog row.
        assertEquals(Collections.singletonList("info1"), dialogColumn("vccRecordInfo", "a1"));
    }

    @Test
    public void stopMediaStopsPlaybackMusicAndTheRunningRecording() throws Exception {
        early("a", "a1", "127.0.0.1");
        call("a/event/ev1/record", "{\"file\":\"/tmp/r.wav\"}").andExpect(status().isOk());
        // fs is not cleared, so before marks where stopMedia's own commands start in the record.
        int before = fs.commands().size();

        call("a/event/ev1/stopMedia", "{}").andExpect(status().isOk()).andExpect(content().string(SENT));
        List<String> commands = fs.commands().subList(before, fs.commands().size());
        // Only the first two and the last two commands are fixed; whatever comes between them is
        // not checked.
        assertEquals(on("127.0.0.1", "uuid_fileman a1 stop", "uuid_break a1 all"), commands.subList(0, 2));
        assertEquals("127.0.0.1 uuid_dump a1", commands.get(commands.size() - 2));
        // The \s+ allows more than one space before the file name in the stop command.
        assertTrue(commands.toString(), commands.get(commands.size() - 1).matches("127\\.0\\.0\\.1 uuid_record a1 stop\\s+/tmp/r\\.wav"));
    }

    @Test
    public void acceptStoresTheVccCallIdAndMarksTheCallAnswered() throws Exception {
        early("a", "a1", "127.0.0.1");

        // accept answers with its own response text instead of SENT.
        call("a/event/ev1/accept", "{\"vccUrl\":\"http://127.0.0.1:8090/vcc2\",\"vccCallID\":\"vcc-1\"}")
                .andExpect(status().isOk()).andExpect(content().string(reply(200, "Sent accept request", "ESL request sent")));
        assertEquals(on("127.0.0.1", "uuid_getvar a1 current_application",
                "uuid_setvar_multi a1 vcc_url=http://127.0.0.1:8090/vcc2"), fs.commands());
        // The VCC call id is stored, and state becomes 1 even though the call was only early.
        assertEquals(Collections.singletonList("vcc-1"), dialogColumn("vccCallId", "a1"));
        assertEquals(Collections.singletonList("1"), dialogColumn("state", "a1"));
    }

    @Test
    public void connectToAIOriginatesTheAILegAndBridgesIt() throws Exception {
        answered("a", "a1");
        fs.clear();

        call("a/event/ev1/connectToAI", "{\"moduleName\":\"mod1\",\"projectName\":\"proj\",\"provider\":\"prov\"}")
                .andExpect(status().isOk()).andExpect(content().string(ORIGINATED));
        // Polls up to 100 times, 50 ms apart (about 5 seconds), until four commands have arrived.
        for (int i = 0; i < 100 && fs.commands().size() < 4; i++) {
            Thread.sleep(50); // the bridge goes out in the background
        }
        List<String> commands = fs.commands();
        assertEquals(commands.toString(), 4, commands.size());
        // The AI leg is originated from the call's server to proj@prov, with caller id
        // FS_TO_AI_prov_proj built from the provider and project.
        assertTrue(commands.get(0), commands.get(0).startsWith("127.0.0.1 expand originate {leg_progress_timeout=300"
                + ",originate_timeout=300,hangup_after_bridge=true,ignore_early_media=true"
                + ",origination_caller_id_name=FS_TO_AI_prov_proj,origination_caller_id_number=FS_TO_AI_prov_proj"
                + ",sip_route_uri=sip:127.0.0.1,curl_connect_timeout=2,curl_timeout=5,playback_delimiter=|"
                + ",playback_terminators=none,hangup_after_bridge=true,event_id=ev1,backend_api=ai_connect"
                + ",sip_h_X-UUI=true,sip_h_Module_Name=mod1,jitterbuffer_msec=120:200:20}sofia/sipinterface/proj@prov &park()"));
        assertEquals(on("127.0.0.1", "uuid_getvar a1 current_application", "uuid_setvar_multi a1 current_eventid=ev1"),
                commands.subList(1, 3));
        assertTrue(commands.get(3), commands.get(3).matches("127\\.0\\.0\\.1 uuid_bridge \\S+ a1"));
        // The AI leg's uuid is the bridge's first argument; it is read from there and must then be
        // stored as a1's bridgeUuid.
        String aiLeg = commands.get(3).split(" ")[2];
        assertEquals(Collections.singletonList(aiLeg), dialogColumn("bridgeUuid", "a1"));
    }

    @Test
    public void hangupAIKillsTheAILegOfTheCall() throws Exception {
        early("a", "a1", "127.0.0.1");
        early("ai", "ai1", "127.0.0.1");
        bridged("ai1", "a1");
        // connectToAI names the AI leg by its caller id and event
        jdbc.update("UPDATE StateDialog SET vccCallId='FS_TO_AI_prov_proj_ev1' WHERE uuid='ai1'");

        // hangupAI kills only the leg found by that vccCallId, with the cause BUSY sent as
        // USER_BUSY.
        call("a/event/ev1/hangupAI", "{\"moduleName\":\"mod1\",\"projectName\":\"proj\",\"provider\":\"prov\",\"cause\":\"BUSY\"}")
                .andExpect(status().isOk()).andExpect(content().string(reply(200, "Sent disconnect request", "ESL request sent")));
        assertEquals(on("127.0.0.1", "uuid_kill ai1 USER_BUSY"), fs.commands());
    }

    @Test
    public void getFindsTheCallByItsCallIdOrItsVccCallId() throws Exception {
        answered("a", "a1");
        early("b", "b1", "127.0.0.1");
        bridged("a1", "b1");
        // accept is used here only to store vcc-1, so that get can find the call by it.
        call("a/event/ev1/accept", "{\"vccCallID\":\"vcc-1\"}").andExpect(status().isOk());

        // state comes back as the text confirmed, and bridgeCallId is b's call id, resolved from
        // the bridged uuid b1.
        String expected = "{\"callId\":\"a\",\"vccCallId\":\"vcc-1\",\"bridgeCallId\":\"b\",\"state\":\"confirmed\","
                + "\"domainUid\":\"dom1\",\"direction\":\"inbound\",\"eventId\":null,\"confId\":null,\"recordInfo\":null}";
        for (String id : new String[] {"a", "vcc-1"}) {
            String body = mvc.perform(get("/rs/svc/call/" + id + "/get")).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString();
            // The bodies are compared as JSON trees, so key order does not matter.
            assertEquals(json.readTree(expected), json.readTree(body));
        }
    }

    @Test
    public void badRequestsAndUnknownCallsSendNothingToFreeSwitch() throws Exception {
        early("a", "a1", "127.0.0.1");

        // Each refusal returns the name of the model and of the check. The 404s are missing
        // parameters, and the 400s are values that would change the command line.
        assertEquals("CallPlayModelCanNotFindFile", refused(404, "a/event/ev1/play", "{}"));
        assertEquals("CallAcceptModelInvalidVccUrl", refused(400, "a/event/ev1/accept", "{\"vccUrl\":\"http://x;hangup_after_bridge=true\"}"));
        assertEquals("CallStartRecgModelCanNotFindParams", refused(404, "a/event/ev1/startRecg", "{\"recgParams\":[{\"content-id\":\"g1\"}]}"));
        // values that would add variables, arguments or commands to what is sent to FreeSWITCH
        assertEquals("CallBridgeModelInvalidEventId", refused(400, "a/event/ev1,hangup_after_bridge=false/bridge/b", "{}"));
        // the controller answers every refusal of connectToAI as a 500
        refused(500, "a/event/ev1/connectToAI", "{\"moduleName\":\"m1\",\"projectName\":\"p,x=1}\",\"provider\":\"prov\"}");
        assertEquals("CallPlayToneModelInvalidParam", refused(400, "a/event/ev1/playTone", "{\"freq1\":\"440;v=-30\",\"duration\":\"500\"}"));
        assertEquals("CallSetVariablesModelInvalidCmd", refused(400, "a/setVariables", "{\"cmd\":\"uuid_kill b1\"}"));
        assertEquals("CallStartMOHModelInvalidMOH", refused(400, "a/event/ev1/startMoh", "{\"moh\":\"jazz both\"}"));
        // record reports bad numbers in an HTTP 200 reply whose body carries 400, unlike the
        // refusals above.
        call("a/event/ev1/record", "{\"file\":\"/tmp/r.wav\",\"recMaxSilence\":\"500;RECORD_STEREO=true\"}").andExpect(status().isOk())
                .andExpect(content().string(reply(400, "Invalid silence or time param",
                        "The recMaxSilence, recMaxInitialSilence and recMaxTime params must be numbers")));

        // An unknown call id is also answered with HTTP 200 and a body code of 500, naming the
        // call id.
        call("nope/event/ev1/hangup", "{}").andExpect(status().isOk())
                .andExpect(content().string(reply(500, "Error getting the uuid for the callid", "nope")));
        call("nope/event/ev1/play", "{\"file\":\"/tmp/a.wav\"}").andExpect(status().isOk())
                .andExpect(content().string(reply(500, "Error getting the uuid for the callid", "nope")));
        // This holds for every refused or unknown request above, since fs was never cleared after
        // the early dialog.
        assertEquals(Collections.emptyList(), fs.commands());
    }
}
