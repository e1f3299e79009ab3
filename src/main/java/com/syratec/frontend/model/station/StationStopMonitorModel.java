/*
 * Stops a supervisor's monitoring of an agent's call. getView validates the supervisor station,
 * agent station and event id, then resolves each station's active call dialog, falling back for
 * softphone stations to the dialog of the registered contact user. It tags both calls with the
 * event id, clears the stored monitor link and mode on the supervisor's dialog, and parks the
 * supervisor's call. The fields must be set, through the constructor or setters, before getView is
 * called.
 */
package com.syratec.frontend.model.station;

import com.syratec.frontend.Api;
import com.syratec.frontend.db.tables.ConfigStation;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.db.tables.StateRegistrationTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Stop the Supervisor monitoring the Agent
 *
 */
public class StationStopMonitorModel { 
	
	/**
	 * The event id is concatenated straight into switch commands, so getView screens it with
	 * isValidEventId first.
	 */
	private String eventId;
	private String stationId;
	private String toStationId;
	static Logger log = LoggerFactory.getLogger(StationStopMonitorModel.class);
	
	public StationStopMonitorModel() {
		stationId = null;
	}
	
	public StationStopMonitorModel(String stationId, String eventId, String toStationId) {
		this.stationId = stationId;
		this.eventId = eventId;
		this.toStationId = toStationId;
	}
	
	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationId() {
		return stationId;
	}
	
	public void setToStationId(String toStationId) {
		this.toStationId = toStationId;
	}

	public String getToStationId() {
		return toStationId;
	}
	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	
	public String getEventId() {
		return eventId;
	}
	
	/**
	 * Method that does the business logic
	 * @return the response view
	 * @throws Exception - If user is not found exception will be thrown
	 */
	public ViewInterface getView() throws Exception {				
		 /** Validate user id and eventUuid param here. */
		 if (stationId == null || stationId.isEmpty() || toStationId == null || toStationId.isEmpty()) {
			 // Each failed check is reported through throwExceptionModel with a 404 status and its
			 // own message key.
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorCanNotFindUserId", "Cannot find the supervisor userid or agent userId in station Stop Monitor api");
		 }
		 if (eventId == null || eventId.isEmpty()) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorCanNotFindEventId", "Cannot find the event id in StationStopMonitor api");
		 }
		 // Rejects ids that would break the command arguments, e.g. "ev 1" fails on the space and
		 // "ev;1" on the semicolon.
		 if (!isValidEventId(eventId)) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorInvalidEventId", "Cannot recognize the event id in StationStopMonitor api");
		 }
		 
		 /** 
		  * Code to look up the stations and stop monitoring 
		  */
		 ConfigStation station = ConfigStationTable.instance().get(stationId);
		 ConfigStation toStation = ConfigStationTable.instance().get(toStationId);
		 if (station == null || toStation == null) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorCanNotFindStations", "Cannot find the stations in the config DB");
		 }
		 
		 // Get the StatusDialog
		 StateDialog callDialog1 = StateDialogTable.getInstance().getRowByStationId(stationId, station.getType());
		 // The lookup by station id and type comes first. Only softphone stations retry with the
		 // dialog whose SIP to-user matches the registration's contact username, and a dialog
		 // still lacking a uuid returns 500 instead of throwing.
		 if (callDialog1 == null || callDialog1.getUuid() == null || callDialog1.getUuid().isEmpty()) {
			 // If webRTC, try to find
			 if (station.getType() == Api.SOFTPHONE_VAL) {
				 String contactUser = StateRegistrationTable.getInstance().getContactUsername(stationId);
				 if (contactUser != null && !contactUser.isEmpty()) {
					 callDialog1 = StateDialogTable.getInstance().getRowBySipToUser(contactUser);
				 }
			 }
			 if (callDialog1 == null || callDialog1.getUuid() == null || callDialog1.getUuid().isEmpty()) {
			     return new ResponseView(500, "No connection present for the stationId:" + stationId, stationId);
			 }
		 }
		 if( log.isDebugEnabled() ) {
			 log.debug("StationStopMonitorModel uuid1:" + callDialog1.getUuid());
		 }	 
		 
		 StateDialog callDialog2 = StateDialogTable.getInstance().getRowByStationId(toStationId, toStation.getType());
		 if (callDialog2 == null || callDialog2.getUuid() == null || callDialog2.getUuid().isEmpty()) {				 
			 // If webRTC, try to find
			 if (toStation.getType() == Api.SOFTPHONE_VAL) {
				 String contactUser = StateRegistrationTable.getInstance().getContactUsername(toStationId);
				 if (contactUser != null && !contactUser.isEmpty()) {
					 callDialog2 = StateDialogTable.getInstance().getRowBySipToUser(contactUser);
				 }
			 }
			 // The agent side is resolved the same way as the supervisor, and its failure reports
			 // the agent's station id.
			 if (callDialog2 == null || callDialog2.getUuid() == null || callDialog2.getUuid().isEmpty()) {
			     return new ResponseView(500, "No connection present for the stationId:" + toStationId, toStationId);
			 }
		 }		

		 // Stop monitoring
		 String cmd;
		 FSManager fsm = new FSManager();
		 // current_eventid is set on each call at the switch given by that dialog's own IPv4
		 // address, since the two calls may be on different servers.
		 cmd = "uuid_setvar_multi " + callDialog1.getUuid() + " current_eventid=" + eventId;
		 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);
		 cmd = "uuid_setvar_multi " + callDialog2.getUuid() + " current_eventid=" + eventId;
		 fsm.runFSThread(cmd, callDialog2.getIpv4(), null, false);

		 // With the monitor uuid cleared and the mode set to 0, StationMonitorModel then refuses
		 // BARGEIN or WHISPER for this pair, and SILENT starts a new eavesdrop instead of sending
		 // DTMF 0.
		 StateDialogTable.getInstance().updateMonitorUuid(callDialog1.getUuid(), null);
		 StateDialogTable.getInstance().updateMonitorMode(callDialog1.getUuid(), 0);
		 // Only the supervisor's call is moved to park, ending its eavesdrop or bridge; the
		 // agent's call receives no command besides the variable set.
		 cmd = "uuid_transfer " + callDialog1.getUuid() + " park inline";
		 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);
		 
		 log.debug("StationStopMonitorModel returning 200OK");
		 // Returns 200 once the commands are handed to runFSThread, without checking the switch's
		 // reply.
		 return new ResponseView(200, "Sent ESL request","ESL request sent");
	}

	/**
	 * Scans every character; an empty string yields true, but getView rejects empty ids before
	 * calling this.
	 */
	private static boolean isValidEventId(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isWhitespace(c) || Character.isISOControl(c) || ";,'\"{}[]^\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}
}
