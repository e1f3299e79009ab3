/*
 * Breaks the bridge of a call on the switch for an API request. getView requires callid, toCallid
 * and eventId, then loads the dialog for callid. It looks up toCallid on the same switch first and
 * on any switch second. When both calls sit in one region other than this node's, it may hand the
 * request to that region's POP instead. Otherwise it stores eventId on the callid channel as
 * current_eventid and unbridges it if the dialog is marked bridged. Commands always target the
 * callid dialog; the toCallid dialog serves only the region check, forwarding and logging.
 */
package com.syratec.frontend.model.call;

import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallBreakBridgeModel {
	private String callid;
	private String toCallid;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(CallBreakBridgeModel.class.getName());
	FSManager fsm = new FSManager();

	public CallBreakBridgeModel(){
		super();
	}

	public CallBreakBridgeModel(String callid,  String eventId, String toCallid) {
		super();
		this.callid = callid;
		this.toCallid = toCallid;
		this.eventId = eventId;
	}
	
	public void setCallid(String callid) {
		this.callid = callid;
	}
		
	public String getCallid() {
		return this.callid;
	}
	
	public void setToCallid(String toCallid) {
		this.toCallid = toCallid;
	}
		
	public String getToCallid() {
		return this.toCallid;
	}
	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
		
	public String getEventId() {
		return this.eventId;
	}


	public ViewInterface getView() throws ExceptionView {
		
		StateDialog callDialog;
		StateDialog toCallDialog;
		
		// All three values must be non-empty; an empty eventId would otherwise be sent as an empty
		// current_eventid.
		if ((callid == null) || (callid.isEmpty()) || 
				(toCallid == null) || (toCallid.isEmpty()) || 
				(eventId == null) || (eventId.isEmpty())) {
			FEManager.instance().throwExceptionModel(Level.WARN, 404,
					"CallBreakBridgeModelCanNotFindCallId", 
					"Cannot find the callid  or toCallid or eventid in call break bridge api");
		}
		// eventId is concatenated into a uuid_setvar_multi command, so ';', CR and LF are rejected
		// with 400.
		if ((eventId != null) && !isValidVarValue(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, 400,
					"CallBreakBridgeModelInvalidEventId", 
					"Invalid eventid in call break bridge api");
		}
		callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
		// A missing row or empty uuid for callid goes to the final else branch, which returns the
		// same 200 as success without sending any command.
		if ((callDialog != null) && (callDialog.getUuid() != null) && (!callDialog.getUuid().isEmpty())) {
			
			// Searches the same ipv4 first, so a toCallid present on several switches resolves to
			// the one that also carries callid.
			toCallDialog = StateDialogTable.getInstance().getRowByCallidAndIpv4(toCallid, callDialog.getIpv4());
			if ( (toCallDialog == null) || (toCallDialog.getUuid() == null) || (toCallDialog.getUuid().isEmpty())) {
				if(log.isDebugEnabled()) log.debug("CallBreakBridgeModel getView() no call with callid:" + toCallid 
						+ " on FS:" + callDialog.getIpv4()); 
				
				toCallDialog = StateDialogTable.getInstance().getRowByCallid(toCallid);
				if ( (toCallDialog == null) || (toCallDialog.getUuid() == null) || (toCallDialog.getUuid().isEmpty())) {
					return new ResponseView(500, "Error getting the uuid for the callid" , toCallid);
				}
			}
		
		
			log.debug("CallBreakBridgeModel getView() DB call uuid:"+ callDialog.getUuid());
			log.debug("CallBreakBridgeModel getView() DB call ipv4:"+ callDialog.getIpv4());
			log.debug("CallBreakBridgeModel toCallDialog uuid:"+ toCallDialog.getUuid());
			log.debug("CallBreakBridgeModel toCallDialog ipv4:"+ toCallDialog.getIpv4());
			
			
			// Forwarding is considered only for data center type 1 when both calls share a region
			// that differs from this node's region; for example, both in "B" while this node is
			// "A".
			if((ConfManager.instance().getDataCenterType() == 1)&&
					(toCallDialog.getRegion().contentEquals(callDialog.getRegion())) &&
				   (!toCallDialog.getRegion().contentEquals(ConfManager.instance().getRegion()))) {
					// Tried in order: domain uid, then station user, station number and number.
					// Each later lookup runs only while no domain has been found and sipToUser is
					// non-empty and not "0".
					ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
					if ((domain == null) && (callDialog.getSipToUser() != null) && 
							(!callDialog.getSipToUser().toString().isEmpty()) && 
							(!callDialog.getSipToUser().toString().contentEquals("0")))
						domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
					if ((domain == null) && (callDialog.getSipToUser() != null) && 
							(!callDialog.getSipToUser().toString().isEmpty()) && 
							(!callDialog.getSipToUser().toString().contentEquals("0")))
						domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
					if ((domain == null) && (callDialog.getSipToUser() != null) && 
							(!callDialog.getSipToUser().toString().isEmpty()) && 
							(!callDialog.getSipToUser().toString().contentEquals("0")))
						domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
					if (domain == null) {
						log.warn("CallBreakBridgeModel Error getting domain for the callId:" + callDialog.getCallId());
						return new ResponseView(500,
								"CallBreakBridgeModel error getting the domain for the callid" , callid);
					} else if (domain.getType() == 1) {
						/// forward the request to the POP of the call's region
						return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(),
								toCallDialog.getRegion(), 
								callid, null);
					}
				}
			

			
			// The event id is set whether or not the call is bridged, so it is stored even when
			// the call turns out not to be bridged.
			String cmd = "uuid_setvar_multi " + callDialog.getUuid() + " current_eventid=" + eventId;
			String ret = fsm.runFSThread(cmd, callDialog.getIpv4() , null, false);
			
			// Returns before the reply check, so an "-ERR" from the setvar command is not reported
			// for an unbridged call.
			if(callDialog.getBridged() == 0) {
				return new ResponseView(200, "Call not bridged", "OK");
			}
			// A dialog marked bridged but with no bridge uuid skips unbridge and still returns 200
			// below.
			if (callDialog.getBridgeUuid() != null) {
				
				fsm.unbridge(callDialog);
				
			}
			// ret holds the setvar reply only; nothing here checks whether unbridge succeeded.
			if( StringUtils.isNotBlank(ret) && ret.contains("-ERR")) {
				return new ResponseView(500, "BreakBridge request failed", "Error response from FS");
			}
			
			log.debug("CallBreakBridgeModel returning 200OK");
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		} else {
			return new ResponseView(200, "Sent ESL request", "ESL request sent");
		}
	}

	/**
	 * Rejects ';', CR and LF because the value is concatenated into a uuid_setvar_multi command
	 * string, where they would split it into extra assignments or lines.
	 */
	private static boolean isValidVarValue(String value) {
		return value.indexOf(';') < 0 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0;
	}

}
