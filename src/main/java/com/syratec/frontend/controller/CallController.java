/*
 * Exposes the call-control REST endpoints under CALL_PREFIX. Each handler turns one request into
 * work on a freshly built call model. Every PUT handler does the same steps: put the call id into
 * the thread's logging context, build a model through one of the factory methods at the bottom,
 * and ask it for a ResponseView, passing the request body where the route accepts one. It then
 * returns that view serialized to JSON by the object from FEManager.instance(). Most handlers also
 * time this work with System.nanoTime and log the elapsed milliseconds at debug level. The single
 * GET handler instead reads the dialog state table directly and wraps the row it finds in a
 * GetCallModel.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.exception.NVoipRuntimeException;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.model.call.CallAcceptModel;
import com.syratec.frontend.model.call.CallAnswerModel;
import com.syratec.frontend.model.call.CallBreakBridgeModel;
import com.syratec.frontend.model.call.CallBridgeModel;
import com.syratec.frontend.model.call.CallConnectToAIModel;
import com.syratec.frontend.model.call.CallDetectSilenceModel;
import com.syratec.frontend.model.call.CallHangupAIModel;
import com.syratec.frontend.model.call.CallHangupModel;
import com.syratec.frontend.model.call.CallPausePlayModel;
import com.syratec.frontend.model.call.CallPlayAndHangupModel;
import com.syratec.frontend.model.call.CallPlayAndRecgModel;
import com.syratec.frontend.model.call.CallPlayLoginTonesModel;
import com.syratec.frontend.model.call.CallPlayModel;
import com.syratec.frontend.model.call.CallPlayTTSModel;
import com.syratec.frontend.model.call.CallPlayToneModel;
import com.syratec.frontend.model.call.CallRecordModel;
import com.syratec.frontend.model.call.CallResumePlayModel;
import com.syratec.frontend.model.call.CallSetVariablesModel;
import com.syratec.frontend.model.call.CallStartInputTimersModel;
import com.syratec.frontend.model.call.CallStartMOHModel;
import com.syratec.frontend.model.call.CallStartRecgModel;
import com.syratec.frontend.model.call.CallStopDetectSilenceModel;
import com.syratec.frontend.model.call.CallStopMOHModel;
import com.syratec.frontend.model.call.CallStopMediaModel;
import com.syratec.frontend.model.call.CallStopPlayModel;
import com.syratec.frontend.model.call.CallStopPlayTTSModel;
import com.syratec.frontend.model.call.CallStopPlayToneModel;
import com.syratec.frontend.model.call.CallStopRecgModel;
import com.syratec.frontend.model.call.CallStopRecordModel;
import com.syratec.frontend.model.call.CallUpdateVccUrlModel;
import com.syratec.frontend.model.call.GetCallModel;
import com.syratec.frontend.view.ResponseView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CallController {
    /**
     * Shared by all handlers. Their debug lines are written after the call id has been put under
     * tid in the MDC, so a log pattern that prints tid ties each timing message to its call.
     */
    private static final Logger logger = LoggerFactory.getLogger(CallController.class);

    /**
     * Common root of every mapped route. Each mapping appends the call id segment and then either
     * an event segment or an action, giving paths such as CALL_PREFIX/abc/event/7/play.
     */
    private static final String CALL_PREFIX = "/rs/svc/call";

    /**
    * The bridge API call. Bridges this call with another call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/bridge/{toCallid:.+}", method = RequestMethod.PUT)
    @ResponseBody
    public String bridge(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @PathVariable("toCallid") String toCallid, @RequestBody(required = false) Map<String, String> data)
            throws Exception {
        // Captured before any model work. The elapsed nanoseconds are later divided by 1,000,000
        // with integer division, so 2,750,000 ns logs as 2 ms and anything under one millisecond
        // logs as 0.
        long startTime = System.nanoTime();
        // Puts the call id under tid in this thread's MDC, so later log lines on the request
        // thread, including those from the model, carry it. A later put on the same thread
        // replaces the value.
        MDC.put("tid", "|callId:" + callid);
        // Only this handler logs its inputs. The message string is built by concatenation before
        // logger.debug decides whether debug output is enabled.
        logger.debug("Bridge call API called with params [callid=" + callid + "][eventId=" + eventId + "][toCallId="
                + toCallid + "] ");
        // The model gets the ids of both legs exactly as they appear in the path. Each request
        // gets its own new model from the factory method, so no model state is shared between
        // requests.
        CallBridgeModel model = createBridgeModel(callid, eventId, toCallid);
        // getView does the model's work and produces the result. The cast succeeds only if the
        // runtime object is a ResponseView; any other type throws ClassCastException here.
        ResponseView view = (ResponseView) model.getView();

        long endTime = System.nanoTime();
        logger.debug("bridge API took time in ms:" + (endTime - startTime) / 1000000);

        // Serialization goes through FEManager so every endpoint returns the same JSON form of
        // ResponseView. Exceptions from here or from getView propagate to Spring, because the
        // method declares throws Exception.
        return FEManager.instance().parseJson(view);
    }
    
    /**
    * The break bridge API call. Breaks the bridge between this call and another call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/breakBridge/{toCallid:.+}", method = RequestMethod.PUT)
    @ResponseBody
    public String breakBridge(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @PathVariable("toCallid") String toCallid) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Uses the same pair of call ids as bridge to name the legs involved. This route reads no
        // request body at all.
        CallBreakBridgeModel model = createBreakBridgeModel(callid, eventId, toCallid);
        ResponseView view = (ResponseView) model.getView();
        long endTime = System.nanoTime();
        logger.debug("breakBridge API took time in ms:" + (endTime - startTime) / 1000000);

        return FEManager.instance().parseJson(view);
    }

    /**
    * The playTone API call. Play tone on the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/playTone", method = RequestMethod.PUT)
    @ResponseBody
    public String playTone(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        CallPlayToneModel model = createPlayToneModel(callid, eventId);
        // The tone parameters arrive as a String-to-String map parsed from the JSON body. Numeric
        // JSON values therefore reach the model as strings, and nested objects or arrays fail to
        // bind before this method runs.
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("playTone API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }
    
    /**
    * The stopPlayTone API call. Stops tone on the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopPlayTone", method = RequestMethod.PUT)
    @ResponseBody
    public String stopPlayTone(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Unlike stopPlayTTS and stopRecg, this stop route requires a body and passes it to the
        // model.
        CallStopPlayToneModel model = createStopPlayToneModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("stopPlayTone API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }
    
    
    /**
     * The {callid:.+} pattern lets the call id contain dots, which Spring's suffix handling could
     * otherwise cut off as a file extension. The body is required, so a request without one is
     * rejected before this method runs.
     */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/startMoh", method = RequestMethod.PUT)
    @ResponseBody
    public String startMoh(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody  Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // The model is built from the path values alone. The JSON body only reaches it through
        // getView on the next line.
        CallStartMOHModel model = createStartMOHModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("startMoh API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopMoh", method = RequestMethod.PUT)
    @ResponseBody
    public String stopMoh(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Like startMoh, this route requires a body, so a client must send at least an empty JSON
        // object, which binds to an empty map rather than null.
        CallStopMOHModel model = createStopMOHModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("stopMoh API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }


    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/playTTS", method = RequestMethod.PUT)
    @ResponseBody
    public String playTTS(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        // This handler records no timing and logs nothing itself. Only the MDC tag is set before
        // the model runs.
        MDC.put("tid", "|callId:" + callid);
        CallPlayTTSModel model = createPlayTTSModel(callid, eventId);
        // The whole body is handed over unchanged. Which keys are needed and how they are checked
        // is decided inside the model.
        ResponseView view = (ResponseView) model.getView(data);
        return FEManager.instance().parseJson(view);
    }
    
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopPlayTTS", method = RequestMethod.PUT)
    @ResponseBody
    public String stopPlayTTS(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId) throws Exception {
        // This route takes no request body, so the model works only from the call id and event id.
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);
        
        CallStopPlayTTSModel model = createStopPlayTTSModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView();
        long endTime = System.nanoTime();
        logger.debug("stopPlayTTS API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
     * The play API call. Plays file on the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/play", method = RequestMethod.PUT)
    @ResponseBody
    public String play(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);
        
        CallPlayModel model = createPlayModel(callid, eventId);
        // The event id from the path is fixed in the model at construction, while the per-request
        // parameters go in through getView.
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("play API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
     * The pausePlay API call. Pause the playing media on the call.
     */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/pausePlay", method = RequestMethod.PUT)
    @ResponseBody
    public String pausePlay(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
                       @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Pause, resume and stop each use their own model class with the same (callid, eventId)
        // constructor. The handler bodies differ only in that type and in the log label.
        CallPausePlayModel model = createPausePlayModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("pausePlay API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
     * The resumePlay API call. Resume the paused media on the call.
     */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/resumePlay", method = RequestMethod.PUT)
    @ResponseBody
    public String resumePlay(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
                            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Resume takes a required body just as pause does, even though both act on media already
        // started on the call.
        CallResumePlayModel model = createResumePlayModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("resumePlay API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
    * The stopPlay API call. Stops playing file on the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopPlay", method = RequestMethod.PUT)
    @ResponseBody
    public String stopPlay(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId, 
                                @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Builds a fresh stop model per request. The body is required and forwarded in full.
        CallStopPlayModel model = createStopPlayModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("stopPlay API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
    * The startRecg API call. Starts recognition on the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/startRecg", method = RequestMethod.PUT)
    @ResponseBody
    public String startRecg(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, Object> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // The body is Map<String, Object>, so Jackson keeps numbers, booleans, lists and nested
        // objects as their parsed Java types (Integer, Boolean, List, Map) for the model to read.
        CallStartRecgModel model = createStartRecgModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("startRecg API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
    * The playAndRecg API call. Plays file and starts recognition on the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/playAndRecg", method = RequestMethod.PUT)
    @ResponseBody
    public String playAndRecg(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, Object> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Shares the Object-valued body shape with startRecg, detectSilence, connectToAI and
        // hangupAI. The other body-taking routes bind to plain strings.
        CallPlayAndRecgModel model = createPlayAndRecgModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("playAndRecg API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopRecg", method = RequestMethod.PUT)
    @ResponseBody
    public String stopRecg(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // No body is read. getView is called without arguments, so only the path values reach the
        // model.
        CallStopRecgModel model = createStopRecgModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView();
        long endTime = System.nanoTime();
        logger.debug("stopRecg API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/startInputTimers", method = RequestMethod.PUT)
    @ResponseBody
    public String startInputTimers(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Like stopRecg, this route is driven solely by call id and event id.
        CallStartInputTimersModel model = createStartInputTimersModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView();
        long endTime = System.nanoTime();
        logger.debug("startInputTimers API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
    * The accept API call. Accepts the call.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/accept", method = RequestMethod.PUT)
    @ResponseBody
    public String accept(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody(required = false) Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // The body is optional here. When a request has none, data is null and the model's getView
        // receives null rather than an empty map.
        CallAcceptModel model = createAcceptModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("accept API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
      * The answer API call. Answers the call.
      */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/answer", method = RequestMethod.PUT)
    @ResponseBody
    public String answer(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody(required = false) Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Same optional-body rule as accept: an absent body reaches the model as null.
        CallAnswerModel model = createAnswerModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("answer API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
    * Hangup a call.
    * 
    * @param callid
    *            Call to hangup.
    * @param eventId
    *            Event identifier.
    * @param data
    *            Optional request body.
    */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/hangup", method = RequestMethod.PUT)
    @ResponseBody
    public String hangup(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody(required = false) Map<String, String> data) {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // The model is built outside the try. A failure in its constructor propagates unchanged,
        // and only failures from getView, the timing log or serialization are converted below.
        CallHangupModel model = createHangupModel(callid, eventId);

        try {
            ResponseView view = (ResponseView) model.getView(data);
            long endTime = System.nanoTime();
            logger.debug("hangup API took time in ms:" + (endTime - startTime) / 1000000);
            return FEManager.instance().parseJson(view);
        } catch (Exception e) {
            // Checked and unchecked exceptions alike are rewrapped as NVoipRuntimeException with
            // code 500 and the original message. This is why the method needs no throws clause.
            throw new NVoipRuntimeException(500L, e.getMessage());
        }
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/connectToAI", method = RequestMethod.PUT)
    @ResponseBody
    public String connectToAI(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
                           @RequestBody(required = false) Map<String, Object> data) {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Same structure as hangup: an optional Object-valued body, a model built before the try,
        // and every later failure turned into a 500 NVoipRuntimeException.
        CallConnectToAIModel model = createConnectToAIModel(callid, eventId);

        try {
            ResponseView view = (ResponseView) model.getView(data);
            long endTime = System.nanoTime();
            logger.debug("connectToAI API took time in ms:" + (endTime - startTime) / 1000000);
            return FEManager.instance().parseJson(view);
        } catch (Exception e) {
            // Carries only e.getMessage(), so an exception with no message produces an
            // NVoipRuntimeException whose message is null.
            throw new NVoipRuntimeException(500L, e.getMessage());
        }
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/hangupAI", method = RequestMethod.PUT)
    @ResponseBody
    public String hangupAI(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
                              @RequestBody(required = false) Map<String, Object> data) {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Follows the hangup and connectToAI pattern. An absent body reaches the model as null.
        CallHangupAIModel model = createHangupAIModel(callid, eventId);

        try {
            ResponseView view = (ResponseView) model.getView(data);
            long endTime = System.nanoTime();
            logger.debug("hangupAI API took time in ms:" + (endTime - startTime) / 1000000);
            return FEManager.instance().parseJson(view);
        } catch (Exception e) {
            // Wraps failures with the same 500 code as the other two wrapped handlers.
            throw new NVoipRuntimeException(500L, e.getMessage());
        }
    }

    /**
      * The Record API call. Start call recording on the call.
      */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/record", method = RequestMethod.PUT)
    @ResponseBody
    public String record(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);
        // Unlike most handlers, the model is created directly after the MDC tag with no blank step
        // in between, but the order of steps is the same: tag, build, run, time, serialize.
        CallRecordModel model = createRecordModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("record API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
      * The stopRecord API call. Stops call recording on the call.
      */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopRecord", method = RequestMethod.PUT)
    @ResponseBody
    public String stopRecord(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId,
            @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Stopping a recording requires a body, unlike stopPlayTTS or stopRecg.
        CallStopRecordModel model = createStopRecordModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("stopRecord API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/setVariables", method = RequestMethod.PUT)
    @ResponseBody
    public String setVariables(@PathVariable("callid") String callid, @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // This route has no event segment, so the model is keyed by the call id alone, and the
        // whole body is handed over as string pairs.
        CallSetVariablesModel model = createSetVariablesModel(callid);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("setVariables API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/playAndHangup", method = RequestMethod.PUT)
    @ResponseBody
    public String playAndHangup(@PathVariable("callid") String callid, @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        // Built through the only package-private factory method, so a subclass can override this
        // one only from within the same package.
        CallPlayAndHangupModel model = createPlayAndHangupModel(callid);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("playAndHangup API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    /**
     * The Update VCC URL API call.
     */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/updateVccUrl", method = RequestMethod.PUT)
    @ResponseBody
    public String updateVccUrl(@PathVariable("callid") String callid,
            @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);
        // Takes a required String-to-String body like the other update and play routes.
        CallUpdateVccUrlModel model = createUpdateVccUrlModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("updateVccUrl API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopMedia", method = RequestMethod.PUT)
    @ResponseBody
    public String stopMedia(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);
        // No body is read. The model gets only the call id and event id.
        CallStopMediaModel model = createStopMediaModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView();
        long endTime = System.nanoTime();
        logger.debug("stopMedia API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    
    /**
     * GET/{callid}/get call API call. Looks the dialog up by call id and falls back
     * to the VCC call id when no dialog with a uuid is found.
     */
    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/get", method = RequestMethod.GET)
    @ResponseBody
    public String getCall(@PathVariable("callid") String callid) throws Exception {

        // The first lookup treats the path value as a call id. This handler sets no MDC tag and
        // records no timing.
        StateDialog dialog = StateDialogTable.getInstance().getRowByCallid(callid);

        // A row counts as found only if it exists and has a non-empty uuid. Otherwise the same
        // path value is looked up again as a VCC call id, so a dialog row whose uuid is null also
        // falls through to the VCC lookup.
        if (dialog == null || dialog.getUuid() == null || dialog.getUuid().isEmpty()) {
            // Whatever the VCC lookup returns, including null, is wrapped in GetCallModel without
            // further checks.
            return FEManager.instance().parseJson(new GetCallModel(StateDialogTable.getInstance().getRowByVccCallid(callid)));
        } else {
            // When the first row qualifies, the table is queried by call id again and that result
            // is wrapped.
            return FEManager.instance().parseJson(new GetCallModel(StateDialogTable.getInstance().getRowByCallid(callid)));
        }
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/playLoginTones", method = RequestMethod.PUT)
    @ResponseBody
    public String playLoginTones(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);
        // No body is read. The model acts on the path values alone.
        CallPlayLoginTonesModel model = createPlayLoginTonesModel(callid, eventId);
        ResponseView view = (ResponseView) model.getView();
        long endTime = System.nanoTime();
        logger.debug("playLoginTones API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/startDetectSilence", method = RequestMethod.PUT)
    @ResponseBody
    public String detectSilence(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId, @RequestBody Map<String, Object> data) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        CallDetectSilenceModel model = createDetectSilenceModel(callid, eventId);
        // No cast is needed because this model's getView is declared to return ResponseView, so a
        // type mismatch would be a compile error instead of a runtime ClassCastException.
        ResponseView view = model.getView(data);
        long endTime = System.nanoTime();
        logger.debug("detectSilence API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }

    @RequestMapping(value = CALL_PREFIX + "/{callid:.+}/event/{eventId}/stopDetectSilence", method = RequestMethod.PUT)
    @ResponseBody
    public String stopDetectSilence(@PathVariable("callid") String callid, @PathVariable("eventId") String eventId) throws Exception {
        long startTime = System.nanoTime();
        MDC.put("tid", "|callId:" + callid);

        CallStopDetectSilenceModel model = createStopDetectSilenceModel(callid, eventId);
        // Like detectSilence, this getView returns ResponseView directly. The stop route reads no
        // body.
        ResponseView view = model.getView();
        long endTime = System.nanoTime();
        logger.debug("stopDetectSilence API took time in ms:" + (endTime - startTime) / 1000000);
        return FEManager.instance().parseJson(view);
    }


    /**
     * Each factory method returns a new model built from the path values it was given. Handlers
     * get models only through these methods, so a subclass can override one to supply a different
     * model.
     */
    public CallDetectSilenceModel createDetectSilenceModel(String callid, String eventId) { return new CallDetectSilenceModel(callid, eventId); }
    public CallStopDetectSilenceModel createStopDetectSilenceModel(String callid, String eventId) { return new CallStopDetectSilenceModel(callid, eventId); }
    public CallAcceptModel createAcceptModel(String callid, String eventId) {return new CallAcceptModel(callid, eventId);}
    public CallAnswerModel createAnswerModel(String callid, String eventId) {return new CallAnswerModel(callid, eventId);}
    /**
     * Only the bridge and break-bridge factories take a third id, naming the other leg.
     */
    public CallBridgeModel createBridgeModel(String callid, String eventId, String toCallid) {return new CallBridgeModel(callid, eventId, toCallid);}
    public CallBreakBridgeModel createBreakBridgeModel(String callid, String eventId, String toCallid) {return new CallBreakBridgeModel(callid, eventId, toCallid);}
    public CallPlayToneModel createPlayToneModel(String callid, String eventId) {return new CallPlayToneModel(callid, eventId);}
    public CallStopPlayToneModel createStopPlayToneModel(String callid, String eventId) {return new CallStopPlayToneModel(callid, eventId);}
    public CallStartMOHModel createStartMOHModel(String callid, String eventId) {return new CallStartMOHModel(callid, eventId);}
    public CallStopMOHModel createStopMOHModel(String callid, String eventId) {return new CallStopMOHModel(callid, eventId);}
    public CallPlayTTSModel createPlayTTSModel(String callid, String eventId){return new CallPlayTTSModel(callid, eventId);}
    public CallStopPlayTTSModel createStopPlayTTSModel(String callid, String eventId) {return new CallStopPlayTTSModel(callid, eventId);}
    public CallPlayModel createPlayModel(String callid, String eventId) {return new CallPlayModel(callid, eventId);}
    public CallPausePlayModel createPausePlayModel(String callid, String eventId) {return new CallPausePlayModel(callid, eventId);}
    public CallResumePlayModel createResumePlayModel(String callid, String eventId) {return new CallResumePlayModel(callid, eventId);}
    public CallStopPlayModel createStopPlayModel(String callid, String eventId) {return new CallStopPlayModel(callid, eventId);}
    public CallStartRecgModel createStartRecgModel(String callid, String eventId) {return new CallStartRecgModel(callid, eventId);}
    public CallPlayAndRecgModel createPlayAndRecgModel(String callid, String eventId) {return new CallPlayAndRecgModel(callid, eventId);}
    public CallStopRecgModel createStopRecgModel(String callid, String eventId) {return new CallStopRecgModel(callid, eventId);}
    public CallStartInputTimersModel createStartInputTimersModel(String callid, String eventId) { return new CallStartInputTimersModel(callid, eventId);}
    public CallHangupModel createHangupModel(String callid, String eventId) {return new CallHangupModel(callid, eventId);}
    public CallConnectToAIModel createConnectToAIModel(String callid, String eventId) {return new CallConnectToAIModel(callid, eventId);}
    public CallHangupAIModel createHangupAIModel(String callid, String eventId) {return new CallHangupAIModel(callid, eventId);}
    public CallRecordModel createRecordModel(String callid, String eventId) {return new CallRecordModel(callid, eventId);}
    public CallStopRecordModel createStopRecordModel(String callid, String eventId) {return new CallStopRecordModel(callid, eventId);}
    /**
     * The setVariables and playAndHangup models are built from the call id only, matching their
     * routes, which have no event segment.
     */
    public CallSetVariablesModel createSetVariablesModel(String callid) {return new CallSetVariablesModel(callid);}
    CallPlayAndHangupModel createPlayAndHangupModel(String callid) {return new CallPlayAndHangupModel(callid);}
    public CallUpdateVccUrlModel createUpdateVccUrlModel(String callid, String eventId) {return new CallUpdateVccUrlModel(callid, eventId);}
    public CallStopMediaModel createStopMediaModel(String callid, String eventId) { return new CallStopMediaModel(callid, eventId);}
    public CallPlayLoginTonesModel createPlayLoginTonesModel(String callid, String eventId) { return new CallPlayLoginTonesModel(callid, eventId);}
    /**
     * Returns a new FSManager on each call rather than a shared instance.
     */
    public FSManager createFSManager() { return new FSManager();}
}
