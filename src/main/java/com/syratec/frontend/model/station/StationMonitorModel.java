package com.syratec.frontend.model.station;

import com.syratec.frontend.Api;
import com.syratec.frontend.db.tables.ConfigStation;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.db.tables.StateRegistrationTable;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Monitor the Agent use Supervisor
 *
 */
public class StationMonitorModel { 
	
	private String eventId;
	private String stationId;
	private String toStationId;
	private String type;
	static Logger log = LoggerFactory.getLogger(StationMonitorModel.class);
	
	public StationMonitorModel() {
		stationId = null;
	}
	
	public StationMonitorModel(String stationId, String eventId, String toStationId, String type) {
		this.stationId = stationId;
		this.eventId = eventId;
		this.toStationId = toStationId;
		this.type = type;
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
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Method that does the business logic
	 * @return the response view
	 * @throws ExceptionView - If user is not found exception will be thrown
	 */
	public ViewInterface getView() throws ExceptionView {				
		 /** Validate user id and eventUuid param here. */
		 if (stationId == null || stationId.isEmpty() || toStationId == null || toStationId.isEmpty()) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindUserId", "Cannot find the supervisor userid or agent userId in station Monitor api");
		 }
		 if (eventId == null || eventId.isEmpty()) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindEventId", "Cannot find the event id in station monitor api");
		 }
		 if (!isValidEventId(eventId)) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorInvalidEventId", "Cannot recognize the event id in station monitor api");
		 }
		 if (type == null || type.isEmpty()) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindType", "Cannot find the type in StationMonitor api");
		 }
		 if (!type.equalsIgnoreCase("SILENT") && !type.equalsIgnoreCase("BARGEIN") && !type.equalsIgnoreCase("WHISPER")) {		 
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorInvalidType", "Cannot find recognize type param in StationMonitor api");
		 }
		 
		 /** 
		  * Code to call the monitor class and start monitoring 
		  */
		 ConfigStation station = ConfigStationTable.instance().get(stationId);
		 ConfigStation toStation = ConfigStationTable.instance().get(toStationId);
		 if (station == null || toStation == null) {
			 FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindStations", "Cannot find the stations in the config DB");
		 }
		 
		 // Get the StatusDialog
		 String codecString = null;
		 // The lookup needs the station type. For type 3, a missing dialog is retried through the
		 // registered contact username.
		 StateDialog callDialog1 = StateDialogTable.getInstance().getRowByStationId(stationId, station.getType());
		 if (callDialog1 == null || callDialog1.getUuid() == null || callDialog1.getUuid().isEmpty()) {
			 // If webRTC, try to find
			 if (station.getType() == Api.SOFTPHONE_VAL) {
				 String contactUser = StateRegistrationTable.getInstance().getContactUsername(stationId);
				 if (contactUser != null && !contactUser.isEmpty()) {
					 callDialog1 = StateDialogTable.getInstance().getRowBySipToUser(contactUser);
					 // Set only when the supervisor was found through its registered contact. The
					 // trailing comma lets it sit before call_type in the variable block, and it
					 // is only used on the cross-host path.
					 codecString = "codec_string=\\'opus@48000h@20i\\',";
				 }
			 }
			 if (callDialog1 == null || callDialog1.getUuid() == null || callDialog1.getUuid().isEmpty()) {
			     // A station with no live call gets a 500 response rather than an exception.
			     return new ResponseView(500, "No connection present for the stationId:" + stationId, stationId);
			 }
		 }
		 String uuid1 = callDialog1.getUuid();
		 if( log.isDebugEnabled() ) {
			 log.debug("StationMonitorModel uuid1:" + callDialog1.getUuid());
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
			 if (callDialog2 == null || callDialog2.getUuid() == null || callDialog2.getUuid().isEmpty()) {
			     return new ResponseView(500, "No connection present for the stationId:" + toStationId, toStationId);
			 }
		 }
		 String uuid2 = callDialog2.getUuid();
		 if( log.isDebugEnabled() ) {
			 log.debug("StationMonitorModel uuid2:" + callDialog2.getUuid());
		 }
		 
		 // If BARGEIN or WHISPER, make sure SILENT Monitor already started		 
		 if ((type.equalsIgnoreCase("BARGEIN") || type.equalsIgnoreCase("WHISPER")) && !uuid2.equals(callDialog1.getMonitorUuid())) {
			 return new ResponseView(500, "Monitor never started for:" + toStationId, toStationId);
		 }

		 // Start monitoring
		 String cmd;
		 FSManager fsm = new FSManager();
		 // Both channels are tagged with the event id before any mode change, each on the
		 // FreeSWITCH host that holds that channel.
		 cmd = "uuid_setvar_multi " + callDialog1.getUuid() + " current_eventid=" + eventId;
		 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);
		 cmd = "uuid_setvar_multi " + callDialog2.getUuid() + " current_eventid=" + eventId;
		 fsm.runFSThread(cmd, callDialog2.getIpv4(), null, false);		
		 
		 if (type.equalsIgnoreCase("BARGEIN")) {
			 // API that finds a monitor by UUID and sends a DTMF 3 to switch mode to bargein
			 cmd = "uuid_recv_dtmf " + uuid1 + " 3";
			 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);
			 // Stored modes are 3 for barge-in, 2 for whisper and 1 for silent, and stop writes 0.
			 // SILENT tests mode > 0 to choose between a DTMF switch and a fresh start.
			 StateDialogTable.getInstance().updateMonitorMode(uuid1, Api.BARGEIN);
			 return new ResponseView(200, "SSUCCESS", "Completed"); // bargin returns harcoded
			 
		 } else if (type.equalsIgnoreCase("WHISPER")) {
			// API that finds a monitor by UUID and sends a DTMF 2 to switch mode to whisper
			 cmd = "uuid_recv_dtmf " + uuid1 + " 2";
			 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);
			 StateDialogTable.getInstance().updateMonitorMode(uuid1, Api.WHISPER);
			 return new ResponseView(200, "SSUCCESS", "Completed"); // whisper returns hardcoded		 
			
		 } else if (type.equalsIgnoreCase("SILENT")) {
			 // If there is already a monitor in place, then simple switch to silent by DTMF 0
			 // API that finds a monitor by UUID and sends a DTMF 0 to switch mode to silent
			 if (callDialog1.getMonitorMode() > 0) {
				 cmd = "uuid_recv_dtmf " + uuid1 + " 0";
				 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);				 
				 StateDialogTable.getInstance().updateMonitorMode(uuid1, Api.SILENT);
				 return new ResponseView(200, "SSUCCESS", "Completed"); // silent monitor returns hardcoded				 
			 }
			 
			 // Recorded before the command runs, so the monitor uuid and mode are set even when
			 // the eavesdrop or bridge does not take.
			 StateDialogTable.getInstance().updateMonitorUuid(uuid1, uuid2);
			 StateDialogTable.getInstance().updateMonitorMode(uuid1, Api.SILENT);
			 // Two scenarios, supervisor and agent on same freeswitch or supervisor and agent are not on same freeswitch 
			 if (callDialog1.getIpv4().contentEquals(callDialog2.getIpv4())) {
				 // Same freeswitch
				 cmd = "uuid_transfer " + uuid1 + " eavesdrop:" + uuid2 + " inline";	
				 
			 } else {
				// Not same freeswitch, create leg b and bridge it
				 String originate_str = "originate {sip_from_uri='FS_Monitor',origination_caller_id_name='FS_monitor',origination_caller_id_number='FS_monitor'"			 
						 				+ ",hangup_after_bridge=true,jitterbuffer_msec=120:200:20,";
				 if (codecString != null) originate_str += codecString;
				 originate_str += "call_type=monitor,event_id=" + eventId + ",backend_api=monitor}";
				 originate_str += "sofia/sipinterface/" + callDialog2.getSipToUser() + "@" + callDialog2.getIpv4() + " &park()";
				 
				 // Runs on the supervisor's host and dials the agent's SIP user at the agent's
				 // host. This creates a new parked leg whose uuid replaces uuid2 and is then
				 // bridged. The reply looks like "+OK <uuid>".
				 String res = fsm.send(originate_str, callDialog1.getIpv4());
				 // If the reply lacks OK, uuid2 keeps the agent's channel uuid and the bridge
				 // targets that.
				 if (StringUtils.isNotBlank(res) && res.contains("OK")) {
					 // Response is like +OK 35f61e0e-
					 String[] tokens = res.split(" ");
					 uuid2 = tokens[1];
					 uuid2.replace("\n", "").replace("\r", "");
				 }
				 // Trim also drops the line ending that follows the uuid in the reply.
				 uuid2 = uuid2.trim(); // Trim whitespace, just in case
				 cmd = "uuid_bridge " + uuid1 + " " + uuid2 + " inline";
			 }
			 fsm.runFSThread(cmd, callDialog1.getIpv4(), null, false);
			 
		 } 

		 log.debug("StationMonitorModel returning 200OK");
		 return new ResponseView(200, "SSUCCESS", "Completed"); // silent monitor returns hardcoded
	}

	/**
	 * Rejects whitespace, control characters and ;,'"{}[]^\ because the event id is pasted
	 * unquoted into FreeSWITCH commands and into the comma-separated {...} variable block of
	 * originate, where any of these would split or end a value. An empty string passes here, so
	 * emptiness is checked separately.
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
