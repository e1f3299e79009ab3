/*
 * Exposes the conference REST operations under one URL prefix, each acting on a conference named
 * by confId and, for most, an eventId. Nearly every handler runs the same pipeline: tag the
 * logging context with the confId, reject blank path variables and missing body keys through
 * FEManager.throwExceptionModel, load the StateConference row, and then either forward the call to
 * the conference's own region with FEManager.forwardRequestToPop or build an operation-specific
 * model and call its getView. The resulting ResponseView is turned into the returned JSON string
 * by FEManager.parseJson. Some handlers depart from this: add skips validation and lookup, delete
 * removes the state row after a successful forward, kick parks the removed call leg afterwards,
 * and getConference builds its answer from the conference and member tables.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceMemberTable;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.model.conference.ConferenceAddModel;
import com.syratec.frontend.model.conference.ConferenceDeleteModel;
import com.syratec.frontend.model.conference.ConferenceKickModel;
import com.syratec.frontend.model.conference.ConferencePausePlayModel;
import com.syratec.frontend.model.conference.ConferencePauseRecordModel;
import com.syratec.frontend.model.conference.ConferencePlayAndRecgModel;
import com.syratec.frontend.model.conference.ConferencePlayModel;
import com.syratec.frontend.model.conference.ConferencePlayTTSModel;
import com.syratec.frontend.model.conference.ConferencePlayToneModel;
import com.syratec.frontend.model.conference.ConferenceRecordModel;
import com.syratec.frontend.model.conference.ConferenceResumePlayModel;
import com.syratec.frontend.model.conference.ConferenceResumeRecordModel;
import com.syratec.frontend.model.conference.ConferenceStartInputTimersModel;
import com.syratec.frontend.model.conference.ConferenceStartMohModel;
import com.syratec.frontend.model.conference.ConferenceStartRecgModel;
import com.syratec.frontend.model.conference.ConferenceStopMohModel;
import com.syratec.frontend.model.conference.ConferenceStopPlayModel;
import com.syratec.frontend.model.conference.ConferenceStopPlayTTSModel;
import com.syratec.frontend.model.conference.ConferenceStopPlayToneModel;
import com.syratec.frontend.model.conference.ConferenceStopRecgModel;
import com.syratec.frontend.model.conference.ConferenceStopRecordModel;
import com.syratec.frontend.model.conference.ConferenceUpdateVccUrlModel;
import com.syratec.frontend.model.conference.GetConferenceModel;
import com.syratec.frontend.view.ResponseView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no instance state; every handler reads shared state only through the singleton tables
 * (StateConferenceTable, StateDialogTable, StateConferenceMemberTable) and managers (FEManager,
 * ConfManager), so concurrent requests share nothing through this object.
 */
@Controller
public class ConferenceController {
	/**
	 * One logger for all handlers; the per-request confId reaches log lines through the MDC "tid"
	 * key that each handler sets, not through this logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConferenceController.class);
	/**
	 * Every route below is built by appending to this prefix, so changing it moves all endpoints
	 * at once; for example the add route resolves to
	 * /rs/svc/conference/{confId}/event/{eventId}/add.
	 */
	private static final String CONFERENCE_PREFIX = "/rs/svc/conference";
		
	/**
	 * Unlike the other handlers, add does no blank-id check, no StateConference lookup and no
	 * cross-region forwarding; the raw request body is handed straight to ConferenceAddModel, so
	 * any such checks must happen inside that model.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/add", method = RequestMethod.PUT)
	@ResponseBody
	public String add (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		
				
		// Start of the elapsed-time measurement; System.nanoTime is used because only the
		// difference matters and it is not affected by wall-clock changes.
		long startTime = System.nanoTime();
		
		// Puts the confId into the SLF4J mapped diagnostic context under key "tid", so later log
		// lines on this thread carry it; a null confId would still produce the text "|confId:null"
		// through string concatenation.
		MDC.put("tid", "|confId:" + confId);
		
		// The model is created per request with the path ids, and getView does the work; its
		// result is cast to ResponseView, so getView must return that type or a ClassCastException
		// ends the request.
		ConferenceAddModel model = new ConferenceAddModel(confId, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		
		// Elapsed time is taken after getView but before JSON serialization, so parseJson cost is
		// not included in the logged figure.
		long endTime = System.nanoTime();
		
		// The guard avoids building the message string when debug is off; integer division by
		// 1,000,000 converts nanoseconds to whole milliseconds, truncating, so 2,750,000 ns is
		// logged as 2.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("add API took time in ms:" + (endTime - startTime)/1000000);
		
		// Serializes whatever status and body the model produced; the HTTP response body is this
		// string regardless of the ResponseView's own status code.
		return FEManager.instance().parseJson(view);
		
		
	}
	
	/**
	 * Ends a conference; the map passed to the model is built here from the stored conference row
	 * rather than taken from a request body, since DELETE carries none.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}", method = RequestMethod.DELETE)
	@ResponseBody
	public String delete (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId) throws Exception {
		
		// Filled below with the conference uid, its ipv4 address and inbound uuid taken from
		// StateConference; these three keys are what ConferenceDeleteModel receives.
		Map<String, String> data = new HashMap<String, String>();
		// Timing begins before the MDC tag and lookup, so the logged delete time includes the
		// table read and, on the local path, the model call.
		long startTime = System.nanoTime();
		// Tags log lines for this request with the confId, as in the other handlers.
		MDC.put("tid", "|confId:" + confId);
		logger.debug("conference delete API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] ");
		
		// A null or empty confId or eventId is rejected with a 404 through throwExceptionModel;
		// the code after this block dereferences the stored conference without rechecking, so it
		// relies on that call not returning normally.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceDeleteCanNotFindConfId", "Cannot find the  confId or eventid in Conference delete api");
		}
		

		//check in StateConfence table if the dialog previously created
		
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// StringUtils.isEmpty covers both null and empty strings, so a row with a blank uid is
		// treated the same as no row; this case returns a 500 JSON response instead of throwing,
		// unlike the 404 validation above.
		if(conf == null || StringUtils.isEmpty(conf.getConferenceUid())) {
			// The confId is passed as a separate argument next to the message text, so the caller
			// can see which conference failed.
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));
		
		} 
		// The uid is copied from the stored row, not from the path, so the model acts on the exact
		// value held in StateConferenceTable.
		data.put("confUid", conf.getConferenceUid());
		// The conference's ipv4 address is passed along so the model can address the host that
		// holds this conference.
		data.put("confIpv4", conf.getIpv4());
		// The inbound uuid from the stored row completes the three values the delete model reads.
		data.put("confInbUid", conf.getInboundUuid());
		
		// Forwarding happens only when the data center type is 1 and FEManager.isOutsideRequest
		// judges the conference's region to be foreign; delete uses that helper instead of the
		// inline region comparison the other handlers use.
		if(ConfManager.instance().getDataCenterType() == 1 && FEManager.instance().isOutsideRequest(conf.getRegion())) {
			// The request goes to the region's endpoint with a null body, so the map built above
			// is used only on the local path; the remote side resolves the conference from confId
			// itself.
			ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.DELETE, conf.getDomainId(), conf.getRegion(), confId, null);
			// Only a 200 from the remote region removes the local state row; on any other status
			// the row stays, so a retried delete can still find the conference and forward again.
			if(view.getHttpResponseCode() == 200) {
				//delete from State Conference Table also.
				StateConferenceTable.getInstance().delete(confId);
			}
			// The remote region's response is returned as is, so callers see the same status
			// whether the conference was local or remote.
			return FEManager.instance().parseJson(view);
		}
		

		// Local path: reached when the data center type is not 1 or the region is judged local.
		ConferenceDeleteModel model = new ConferenceDeleteModel(confId, eventId);
		// getView receives the controller-built map with confUid, confIpv4 and confInbUid.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// This debug call is not wrapped in isDebugEnabled, so the message string is built even
		// when debug logging is off.
		logger.debug("delete API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the local model's result as JSON.
		return FEManager.instance().parseJson(view);
	}
	
	/**
	 * Changes the vccUrl of a conference; the body must contain a non-empty vccUrl, and the whole
	 * body is forwarded or handed to ConferenceUpdateVccUrlModel.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/updateVccUrl", method = RequestMethod.PUT)
	@ResponseBody
	public String updateVccUrl (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		
		// Elapsed time here spans validation, lookup and either forwarding or the model call.
		long startTime = System.nanoTime();
		
		MDC.put("tid", "|confId:" + confId);
		// Same blank-id rule as the other handlers: null or empty confId or eventId gives a 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceUpdateVccUrlCanNotFindConfId", "Cannot find the  confId or eventid in Conference updateVccUrl api");
		}
		
		
		// A missing body, a missing vccUrl key, or an empty value all fail the same way; the
		// checks short-circuit left to right, so data.get is never called on a null map.
		if (data == null || data.get("vccUrl") == null || data.get("vccUrl").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceUpdateVccUrlCanNotFindMoh", "Cannot find the vccUrl in ConferenceUpdateVccUrl  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Lookup failure is reported as a 500 response rather than a thrown 404, because the ids
		// were well formed but no usable conference row exists.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Forward when all three hold: data center type is 1, the stored region is non-empty,
			// and it differs from the local region; for example local "east" and stored "west"
			// forwards, while a null or empty stored region always stays local.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// PUT is forwarded with the original body, so the remote region receives the same
				// vccUrl.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				return FEManager.instance().parseJson(view);
				
			}
		}

		
		// Local path: the model receives the validated body containing vccUrl.
		ConferenceUpdateVccUrlModel model = new ConferenceUpdateVccUrlModel(confId, eventId);
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Logged only when debug is enabled, in whole milliseconds.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("updateVccUrl API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the model's view as JSON.
		return FEManager.instance().parseJson(view);
		
		
	}
	
	/**
	 * The callId path variable uses the pattern .+ so that a value with dots, such as "abc.def",
	 * binds whole instead of having its last dot segment treated as a file extension by Spring's
	 * path matching.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/kick/{callId:.+}", method = RequestMethod.PUT)
	@ResponseBody
	public String kick (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @PathVariable("callId") String callId) throws Exception {
		

		// Timing covers the lookup, the kick itself and the follow-up park command on the local
		// path.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Only confId and eventId are logged here; callId appears in neither this message nor the
		// validation below.
		if (logger.isDebugEnabled())
			logger.debug("conference kick API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// callId is not checked here; only confId and eventId are required to be non-blank.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceKickCanNotFindConfId", "Cannot find the  confId or eventid in Conference kick api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// A missing conference row yields a 500 response before any kick is attempted in either
		// region.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// The same three-part region test as the other handlers decides whether the kick runs
			// in another region.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// The forwarded PUT carries no body, so everything the remote side needs must come
				// from the forwarded URL built from confId.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, null);
				//to remove the inline uuid immediately after the successful kick during POP request. 
				if(view.getHttpResponseCode() == 200) {
					//remove the inline uuid immediately
					StateDialog dialog = StateDialogTable.getInstance().getByCallId(callId);
					// As on the local path below, callId may be either a call id or an HA uuid.
					if(dialog == null)  dialog = StateDialogTable.getInstance().getByHaUuid(callId);
					// After a successful remote kick the dialog is still looked up in the local
					// StateDialogTable; if neither lookup finds it, no park command is sent and
					// the remote response is still returned unchanged.
					if(dialog != null) {
						// A new FSManager is created for each command.
						FSManager fsm = new FSManager();
						// The command string is built from the dialog's own uuid, not from callId,
						// because callId may be an HA uuid; for a dialog uuid "u1" the text is
						// "uuid_transfer u1 park inline".
						String cmd = "uuid_transfer " + dialog.getUuid() + " park inline";
						// The command is run against the dialog's ipv4 host; its result is not
						// examined, so the HTTP response depends only on the kick result.
						fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
					}
				}
				
				// Returns the remote region's response whether or not a local dialog was found.
				return FEManager.instance().parseJson(view);
			}
		}

		// Local path: the callId travels in the model's constructor, and getView takes no body.
		ConferenceKickModel model = new ConferenceKickModel(confId, eventId, callId);
		// The no-argument getView is used because kick has no request body.
		ResponseView view = (ResponseView) model.getView();
		
		//to remove the inline uuid immediately after the successful kick operation
		if(view.getHttpResponseCode() == 200) {
			//remove the inline uuid immediately
			StateDialog dialog = StateDialogTable.getInstance().getByCallId(callId);
			// Falls back to a lookup by HA uuid when no dialog matches callId as a call id, so
			// either identifier can be used to kick.
			if(dialog == null)  dialog = StateDialogTable.getInstance().getByHaUuid(callId);
			// Only a found dialog gets the park command; a kick that succeeds for an unknown id
			// just returns the model's response.
			if(dialog != null) {
				// Same park step as on the forwarded path, so both regions' kicks leave the
				// removed leg parked.
				FSManager fsm = new FSManager();
				// Built from dialog.getUuid(), which may differ from the callId given in the URL.
				String cmd = "uuid_transfer " + dialog.getUuid() + " park inline";
				// Sent to the host at the dialog's ipv4 address; the boolean and null arguments
				// are passed the same way on both paths.
				fsm.runFSThread(cmd, dialog.getIpv4(), null, false);
			}
		}
		
		// Measured after the park command is issued, so the logged time includes it.
		long endTime = System.nanoTime();
			
		// Debug-only timing log, truncated to whole milliseconds.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("kick API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the kick model's view, not anything from the park step.
		return FEManager.instance().parseJson(view);
		
	
	}
	
	/**
	 * Starts music on hold; unlike most body-validating handlers, the conference lookup runs
	 * before the body check, so an unknown conference returns 500 even when moh is also missing.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/startMoh", method = RequestMethod.PUT)
	@ResponseBody
	public String startMoh (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		

		// Timing starts before validation, so rejected requests are not logged because they leave
		// through the exception.
		long startTime = System.nanoTime();
		
		// Tags this request's log lines with the confId.
		MDC.put("tid", "|confId:" + confId);
		
		// Debug log of the path ids only; the moh value is not logged.
		if (logger.isDebugEnabled())
			logger.debug("conference startMoh file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Rejects blank confId or eventId with a 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStartMOHCanNotFindConfId", "Cannot find the  confId or eventid in Conference start moh api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Null row, null uid or empty uid all produce the same 500 response.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} 
		
		// Requires a non-empty moh entry; a body such as {"moh":""} is rejected the same as a
		// missing key.
		if (data == null || data.get("moh") == null || data.get("moh").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStartMohCanNotFindMoh", "Cannot find the moh in conference start moh  api");
		}
		
		// Uses the stored row's region; because this check comes after the moh check, a remote
		// conference is forwarded only with a valid moh value.
		if((ConfManager.instance().getDataCenterType() == 1) &&
				(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
				(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
			
			// The full body, including moh, is forwarded unchanged.
			ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
				conf.getRegion(), confId, data);
			
			// Returns the remote answer as is.
			return FEManager.instance().parseJson(view);
			
		}
			
		// Local path for a conference in this region or when the data center type is not 1.
		ConferenceStartMohModel model = new ConferenceStartMohModel(confId, eventId);
		// The model receives the validated body.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Timing log only when debug is on.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("startMoh API took time in ms:" + (endTime - startTime)/1000000);
		
		// Serializes the model's result.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Stops music on hold; it requires the same non-empty moh key as startMoh, and checks it after
	 * the conference lookup.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopMoh", method = RequestMethod.PUT)
	@ResponseBody
	public String stopMoh (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		

		// Start of timing for this request.
		long startTime = System.nanoTime();
		
		// Tags log lines with the confId.
		MDC.put("tid", "|confId:" + confId);
		
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference stopMoh file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank confId or eventId gives a 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopMOHCanNotFindConfId", "Cannot find the  confId or eventid in Conference stop moh api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// An unusable conference row returns 500 before the body is inspected.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} 
		
		// A non-empty moh value is required even to stop; the same key and rule as startMoh.
		if (data == null || data.get("moh") == null || data.get("moh").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopMohCanNotFindMoh", "Cannot find the moh in conference stop moh  api");
		}
		
		// Standard forward test on data center type and stored region.
		if((ConfManager.instance().getDataCenterType() == 1) &&
				(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
				(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
			
			// Forwards the body including moh.
			ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
				conf.getRegion(), confId, data);
			
			// Returns the forwarded response.
			return FEManager.instance().parseJson(view);
			
		}
			
		// Local path hands the body to the stop model.
		ConferenceStopMohModel model = new ConferenceStopMohModel(confId, eventId);
		// The model's result is cast to ResponseView as elsewhere.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("stopMoh API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the JSON form of the view.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Plays text to speech into the conference; the body must carry a non-empty ssml value,
	 * checked before the conference lookup.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/playTTS", method = RequestMethod.PUT)
	@ResponseBody
	public String playTTS (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		
		
		// Timing starts here.
		long startTime = System.nanoTime();
		
		// MDC tag for this request.
		MDC.put("tid", "|confId:" + confId);
		
		// Debug log of the ids; the ssml text is not logged.
		if (logger.isDebugEnabled())
			logger.debug("conference playTTS API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids are rejected with 404 before the body is looked at.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayTTSCanNotFindConfId", "Cannot find the  confId or eventid in Conference playTTS api");
		}
		
		// Null body, missing ssml key or empty ssml all give the same 404, before any table read.
		if (data == null || data.get("ssml") == null || data.get("ssml").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayTTSCanNotFindSsml", "Cannot find the ssml param in conference play TTS api");
		}
		
		//check in StateConference table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns a 500 JSON response.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Forward only for a non-empty stored region that differs from the local one in a
			// type-1 data center.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body with the ssml text.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote answer.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local TTS path with the validated body.
		ConferencePlayTTSModel model = new ConferencePlayTTSModel(confId, eventId);
		// The model works from the ssml in data.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("playTTS API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
		
	}
	
	/**
	 * Stops text to speech; the endpoint takes no body, so only the path ids drive it.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopPlayTTS", method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlayTTS (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId) throws Exception {
		

		// Timing start.
		long startTime = System.nanoTime();
		
		// MDC tag with confId.
		MDC.put("tid", "|confId:" + confId);
		
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference stopPlayTTS file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Only the path ids are validated, as there is no body.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopPlayTTSCanNotFindConfId", "Cannot find the  confId or eventid in Conference stopPlayTTS api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference must exist with a non-empty uid, otherwise 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Same region test as the other handlers.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwarded with a null body, matching the local no-body call.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, null);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local model built from the ids only.
		ConferenceStopPlayTTSModel model = new ConferenceStopPlayTTSModel(confId, eventId);
		// The no-argument getView is used since there is no body.
		ResponseView view = (ResponseView) model.getView();
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("stopPlayTTS API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	
	}
	
	/**
	 * Starts recognition; the body is a Map of Object values rather than Strings, so nested JSON
	 * values can pass through, and no key in it is checked here.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/startRecg", method = RequestMethod.PUT)
	@ResponseBody
	public String startRecg (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, Object> data) throws Exception {
		

		// Timing and MDC set at entry.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference startRecg API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// The only validation is on the path ids; the body's contents are left to the model or the
		// remote region.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStartRecgCanNotFindConfId", "Cannot find the confId or eventid in Conference startRecg api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference row gives a 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// The object-valued body is forwarded unchanged.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local path passes the unvalidated body to the model.
		ConferenceStartRecgModel model = new ConferenceStartRecgModel(confId, eventId);
		// Any checking of recognition settings happens inside getView.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("startRecg API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Plays a prompt and runs recognition in one request; like startRecg it accepts an
	 * object-valued body without checking any key.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/playAndRecg", method = RequestMethod.PUT)
	@ResponseBody
	public String playAndRecg (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, Object> data) throws Exception {
		
		
		// Timing and MDC tag at entry.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference playAndRecg API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids are rejected with 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceplayAndRecgCanNotFindConfId", "Cannot find the confId or eventid in Conference playAndRecg api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference lookup; failure returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the whole body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local path hands the body to the combined model.
		ConferencePlayAndRecgModel model = new ConferencePlayAndRecgModel(confId, eventId);
		// Result is cast to ResponseView.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("playAndRecg API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Stops recognition; no body is accepted.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopRecg", method = RequestMethod.PUT)
	@ResponseBody
	public String stopRecg (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId) throws Exception {
		

		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference stopRecg API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Only the path ids are validated.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopRecgCanNotFindConfId", "Cannot find the confId or eventid in Conference stopRecg api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwarded with a null body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, null);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local model built from the ids.
		ConferenceStopRecgModel model = new ConferenceStopRecgModel(confId, eventId);
		// Uses getView without arguments.
		ResponseView view = (ResponseView) model.getView();
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("stopRecg API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Starts the input timers for a conference; the endpoint takes no body, so any timer settings
	 * must come from the model.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/startInputTimers", method = RequestMethod.PUT)
	@ResponseBody
	public String startInputTimers (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId) throws Exception {
		

		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference startInputTimers API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStartInputTimersCanNotFindConfId", "Cannot find the confId or eventid in Conference startInputTimers api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwarded with a null body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, null);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local model built from the ids only.
		ConferenceStartInputTimersModel model = new ConferenceStartInputTimersModel(confId, eventId);
		// No-argument getView.
		ResponseView view = (ResponseView) model.getView();
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("startInputTimers API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	
	}
	
	/**
	 * Plays a tone; the body must describe either frequencies or a type, and frequencies require a
	 * duration, both checked before the conference lookup.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/playTone", method = RequestMethod.PUT)
	@ResponseBody
	public String playTone (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		

		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference playTone API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayToneCanNotFindConfId", "Cannot find the  confId or eventid in Conference playTone api");
		}
		
		
		// Rejects when no tone source is given: freq1 and freq2 each missing, empty or exactly
		// "0", and type missing or empty; for example {"freq1":"0","type":""} fails while
		// {"type":"busy"} passes. The "0" test is textual, so "00" counts as set.
		if ((data == null  || ((data.get("freq1") == null || (data.get("freq1").isEmpty() || data.get("freq1").contentEquals("0")))
			&& (data.get("freq2") == null || (data.get("freq2").isEmpty() || data.get("freq2").contentEquals("0")))
			&& (data.get("type") == null || data.get("type").isEmpty())))) {
			// Logged at warn before the 404 is raised.
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayToneCanNotFindFrequencies", "Cannot find the freq1 or freq2 or type param in conference play tone  api");
		}
		
		// Requires a duration once either frequency is set: the && inside groups freq1's test,
		// then || freq2, then && missing duration; for example {"freq1":"440"} fails,
		// {"freq1":"440","duration":"500"} passes, and {"type":"busy"} passes with no duration.
		if ((data == null || ((data.get("freq1") != null && (!data.get("freq1").isEmpty() && !data.get("freq1").contentEquals("0")) || (data.get("freq2") != null && (!data.get("freq2").isEmpty() && !data.get("freq2").contentEquals("0"))))
			&& ( data.get("duration") == null || data.get("duration").isEmpty())))) {
			// Warn log before the duration 404.
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayToneCanNotFindDuration", "Cannot find the duration param in conference play tone  api");
		}
		
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference lookup happens only after both body checks pass.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the validated body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local path with the validated body.
		ConferencePlayToneModel model = new ConferencePlayToneModel(confId, eventId);
		// The model receives freq1, freq2, type and duration as sent.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("playTone API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Stops a tone; it applies the same two body checks as playTone, so a stop request must also
	 * name a tone source and, with frequencies, a duration.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopPlayTone", method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlayTone (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		

		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference stopPlayTone API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopPlayToneCanNotFindConfId", "Cannot find the  confId or eventid in Conference stopPlayTone api");
		}
		
		
		// Same source rule as playTone: at least one of freq1 or freq2 non-empty and not "0", or a
		// non-empty type.
		if ((data == null  || ((data.get("freq1") == null || (data.get("freq1").isEmpty() || data.get("freq1").contentEquals("0")))
			&& (data.get("freq2") == null || (data.get("freq2").isEmpty() || data.get("freq2").contentEquals("0")))
			&& (data.get("type") == null || data.get("type").isEmpty())))) {
			// Warn log before the 404.
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopPlayToneCanNotFindFrequencies", "Cannot find the freq1 or freq2 or type param in conference play tone  api");
		}
		
		// Same duration rule as playTone when a frequency is given.
		if ((data == null || ((data.get("freq1") != null && (!data.get("freq1").isEmpty() && !data.get("freq1").contentEquals("0")) || (data.get("freq2") != null && (!data.get("freq2").isEmpty() && !data.get("freq2").contentEquals("0"))))
			&& ( data.get("duration") == null || data.get("duration").isEmpty())))) {
			// Warn log before the duration 404.
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopPlayToneCanNotFindDuration", "Cannot find the duration param in conference play tone  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Conference lookup after body validation.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local model receives the validated body.
		ConferenceStopPlayToneModel model = new ConferenceStopPlayToneModel(confId, eventId);
		// Result cast to ResponseView.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("stopPlayTone API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
		
	}
	
	/**
	 * Plays a file into the conference; the body needs a non-empty file value.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/play", method = RequestMethod.PUT)
	@ResponseBody
	public String play (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
				

		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids; the file name is not logged.
		if (logger.isDebugEnabled())
			logger.debug("conference play file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayCanNotFindConfId", "Cannot find the  confId or eventid in Conference play api");
		}
		
		// Null body, missing key or empty file name all give 404 before the table read.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePlayCanNotFindFile", "Cannot find the file in conference play  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body with the file value.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local play path.
		ConferencePlayModel model = new ConferencePlayModel(confId, eventId);
		// The model reads the file value from data.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("play API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Pauses playback; it requires the same non-empty file value as play.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/pausePlay", method = RequestMethod.PUT)
	@ResponseBody
	public String pausePlay (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference pausePlay file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePausePlayCanNotFindConfId", "Cannot find the  confId or eventid in Conference pausePlay api");
		}
		
		// The file key is required for pausing too.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePausePlaCanNotFindFile", "Cannot find the file in conference play  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local path with the validated body.
		ConferencePausePlayModel model = new ConferencePausePlayModel(confId, eventId);
		// Result cast to ResponseView.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("pausePlay API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Resumes playback; a non-empty file value is required.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/resumePlay", method = RequestMethod.PUT)
	@ResponseBody
	public String resumePlay (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference resumePlay file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceResumePlayCanNotFindConfId", "Cannot find the  confId or eventid in Conference resumePlay api");
		}
		
		// File value required before the lookup.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceResumePlayCanNotFindFile", "Cannot find the file in conference play  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local resume path.
		ConferenceResumePlayModel model = new ConferenceResumePlayModel(confId, eventId);
		// Model receives the body with the file value.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("resumePlay API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	
	/**
	 * Stops playback; the body must still name the file.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopPlay", method = RequestMethod.PUT)
	@ResponseBody
	public String stopPlay (@PathVariable("confId") String confId,
			@PathVariable("eventId") String eventId,
			@RequestBody Map<String, String> data) throws Exception {
		
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference stopPlay file API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopPlayCanNotFindConfId", "Cannot find the  confId or eventid in Conference stopPlay api");
		}
		
		// File value required.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopPlayCanNotFindFile", "Cannot find the file in conference stopPlay  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local stop path.
		ConferenceStopPlayModel model = new ConferenceStopPlayModel(confId, eventId);
		// Model receives the validated body.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("stopPlay API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
		
		
	}
	
	/**
	 * Starts recording the conference; the file entry in the body is required and passed on as
	 * sent.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/record", method = RequestMethod.PUT)
	@ResponseBody
	public String record (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference record API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceRecordCanNotFindConfId", "Cannot find the  confId or eventid in Conference record api");
		}
		
		// Missing or empty file gives 404 before any table read.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceRecordCanNotFindFile", "Cannot find the file in conference record  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body with the file value.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local record path.
		ConferenceRecordModel model = new ConferenceRecordModel(confId, eventId);
		// Model receives the body.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("record API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}
	
	/**
	 * Stops recording; the file value is required, as for the other record operations.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/stopRecord", method = RequestMethod.PUT)
	@ResponseBody
	public String stopRecord (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference stopRecord API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopRecordCanNotFindConfId", "Cannot find the  confId or eventid in Conference stopRecord api");
		}
		
		// File value required.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceStopRecordCanNotFindFile", "Cannot find the file in conference stopRecord  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}
		
	
		// Local stop-record path.
		ConferenceStopRecordModel model = new ConferenceStopRecordModel(confId, eventId);
		// Model receives the body.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("stopRecord API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
		
	}
	
	
	/**
	 * Pauses recording; the body must name the file.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/pauseRecord", method = RequestMethod.PUT)
	@ResponseBody
	public String pauseRecord (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference pauseRecord API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePauseRecordCanNotFindConfId", "Cannot find the  confId or eventid in Conference pauseRecord api");
		}
		
		// File value required.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferencePauseRecordCanNotFindFile", "Cannot find the file in conference pauseRecord  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local pause-record path.
		ConferencePauseRecordModel model = new ConferencePauseRecordModel(confId, eventId);
		// Model receives the body.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("pauseRecord API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
		
	}
	
	/**
	 * Resumes recording; the body must name the file.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/event/{eventId}/resumeRecord", method = RequestMethod.PUT)
	@ResponseBody
	public String resumeRecord (@PathVariable("confId") String confId, @PathVariable("eventId") String eventId, @RequestBody Map<String, String> data) throws Exception {
		
		// Timing and MDC tag.
		long startTime = System.nanoTime();		
		MDC.put("tid", "|confId:" + confId);
		// Debug log of the ids.
		if (logger.isDebugEnabled())
			logger.debug("conference resumeRecord resume API called with params [confId="+confId +"]"
				+ "[eventId="+eventId+"] "); 
	
		// Blank ids give 404.
		if ((confId == null) || (confId.isEmpty()) || (eventId == null) || (eventId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceResumeRecordCanNotFindConfId", "Cannot find the  confId or eventid in Conference resumeRecord api");
		}
		
		// File value required.
		if (data == null || data.get("file") == null || data.get("file").isEmpty()) {
			logger.warn("insufficient params");										
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceResumeRecordCanNotFindFile", "Cannot find the file in conference resumeRecord  api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards the body.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, conf.getDomainId(), 
					conf.getRegion(), confId, data);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Local resume-record path.
		ConferenceResumeRecordModel model = new ConferenceResumeRecordModel(confId, eventId);
		// Model receives the body.
		ResponseView view = (ResponseView) model.getView(data);
		
		long endTime = System.nanoTime();
		
		// Debug timing log.
		if (logger.isDebugEnabled()) // to avoid performance hit
			logger.debug("resumeRecord API took time in ms:" + (endTime - startTime)/1000000);
		
		// Returns the view as JSON.
		return FEManager.instance().parseJson(view);
		
	}


	/**
	 * Reads a conference's details; it has no eventId in the path and records no timing.
	 */
	@RequestMapping(value= CONFERENCE_PREFIX + "/{confId}/get", method = RequestMethod.GET)
	@ResponseBody
	public String getConference (@PathVariable("confId") String confId) throws Exception {
		// MDC tag with confId.
		MDC.put("tid", "|confId:" + confId);
		// Only confId is checked, though the error text also mentions eventId.
		if ((confId == null) || (confId.isEmpty()) ) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"ConferenceGetCanNotFindConfId", "Cannot find the  confId or eventid in Conference get api");
		}
		
		//check in StateConfence table if the dialog previously created
		StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Missing conference returns 500.
		if (conf == null ||  conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()){
			return FEManager.instance().parseJson(
					new ResponseView(500,"Error getting the conference details for the confId:", confId));		
		
		} else {
			// Standard forward decision.
			if((ConfManager.instance().getDataCenterType() == 1) &&
					(conf.getRegion() != null && !conf.getRegion().isEmpty()) &&
					(!conf.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
				
				// Forwards as GET with no body, so the remote region answers from its own tables.
				ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.GET, conf.getDomainId(), 
					conf.getRegion(), confId, null);
				
				// Returns the remote response.
				return FEManager.instance().parseJson(view);
				
			}
		}

		// Reads the conference row a second time instead of reusing conf; the eventId and VCC
		// record info come from this second read.
		StateConference conference = StateConferenceTable.getInstance().getByConferenceUid(confId);
		// Collects the uuids of all members stored for this conference.
		List<String> members = StateConferenceMemberTable.getInstance().getAllMemberUuids(confId);
		

		// Builds the answer directly from stored state rather than through a model's getView, and
		// serializes it with parseJson.
		return FEManager.instance().parseJson(new GetConferenceModel(confId, members, conference.getEventId(), conference.getVccRecordInfo()));			
	
		
	}

	
	
}
