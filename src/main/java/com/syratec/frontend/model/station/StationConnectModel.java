/*
 * Places an outbound call leg to an agent's station and parks it once it answers. getView first
 * checks the event id and the caller-supplied values against REFUSED. It then loads the station,
 * farm and domain and resolves the core IP, VCC URL and proxy, with non-empty query values
 * overriding the database. The station type decides the dial target: the registered contact or an
 * agent-gateways gateway for softphones, the configured URI for gateways, or number@proxy for PSTN
 * stations. It then builds an "expand originate" command from fixed, optional and codec variables
 * and sends it to the core through FSManager.
 */
package com.syratec.frontend.model.station;

import com.syratec.frontend.Api;
import com.syratec.frontend.common.StationRegistrationStatus;
import com.syratec.frontend.db.tables.ConfigCodecProfiles;
import com.syratec.frontend.db.tables.ConfigCodecProfilesTable;
import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.ConfigFeatureTable;
import com.syratec.frontend.db.tables.ConfigStation;
import com.syratec.frontend.db.tables.ConfigStationTable;
import com.syratec.frontend.db.tables.RegsTable;
import com.syratec.frontend.db.tables.StateRegistrationTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEEnvManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.UserValidation;
import com.syratec.frontend.validation.ValidationManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationConnectModel {
	
	private String stationId;
	
	private String eventId;
	static Logger log = LoggerFactory.getLogger(StationConnectModel.class);
	/**
	 * The values are pasted unquoted into the {...} variable block of an expanded originate, and
	 * proxy also into the dial string after it, where whitespace, control characters or ,'"{}|^\
	 * would end a value and add variables, expansions or endpoints.
	 */
	private static final String REFUSED = ",'\"{}|^\\";
	
	public StationConnectModel(){
		
	}
	
	public StationConnectModel( String stationId, String eventId){
		this.stationId = stationId;
		this.eventId = eventId;
	}
	
	public void setStationId( String stationId ) {
		this.stationId = stationId;
	}
	
	public String getStationId() {
		return this.stationId;
	}
	
	public void setEventId( String eventId ){
		this.eventId = eventId;
	}
	
	public String getEventId() {
		return this.eventId;
	}
	
	/**
	 * data must be non-null, since it is read without a null check, and eventId must be set. A
	 * missing farm or outbound proxy, or a PSTN station without a number, returns a 500 view
	 * instead of throwing.
	 */
	public ViewInterface getView(Map<String, String> data) throws ExceptionView {
		
		if (this.eventId == null ){
			FEManager.instance().throwExceptionModel(Level.WARN,404,"StationConnectCanNotFindEventId","Cannot find the event id in station connect api");
		}
		if (!ValidationManager.instance().isValidOriginateValue(this.eventId, REFUSED)) {
			FEManager.instance().throwExceptionModel(Level.WARN,404,"StationConnectInvalidEventId","Cannot recognize the event id in station connect api");
		}
		// Only these keys are checked here; timeout is checked separately as an integer before
		// use.
		for (String key : new String[] {"ani", "vccUrl", "proxy", "otgName", "sbcInfo", "group", "uuid", "vccCallID"}) {
			if (data.get(key) != null && !ValidationManager.instance().isValidOriginateValue(data.get(key), REFUSED)) {
				FEManager.instance().throwExceptionModel(Level.WARN,400,"StationConnectInvalidParameter","Invalid " + key + " in station connect api");
			}
		}
		
		// The station's type, codec id, URI, number and SIP username drive the rest of the method.
		ConfigStation station = ConfigStationTable.instance().get( this.stationId );
		String cmd = null;
		ConfigCodecProfiles codec = null;
		String contact=null;
		
		ResponseView view;
		
	
		// Load the farm
		ConfigFarm farm = ConfigFarmTable.instance().getByStationUid(stationId);
		
		// Load the Domain
		ConfigDomain domain = ConfigDomainTable.instance().getByStationUid(stationId);
		
		
		String coreIp=null;
		String proxy=null;
		String sender=null;
		// Default dial prefix; the PROXY_FOR_AGENT_CONNECT path swaps it for a gateway chosen by
		// the distributor from the agent-gateways list.
		String sipInterface="sofia/sipinterface/";
		
		//if corip is passed into as the query parameter use that if not get the one from db
		if (data.get("coreIp") !=null && !data.get("coreIp").isEmpty() ){
			// A caller-given core IP wins over the farm default; it can be replaced again below
			// for WebRTC contacts.
			coreIp = data.get("coreIp");
		} else {
			coreIp = FEEnvManager.instance().getCoreIp( farm );
		}
		
		String vccUrl=null;
		
		//if vccUrl is passed as a query parameter then use that or we use the value from db
		if (data.get("vccUrl") !=null && !data.get("vccUrl").isEmpty() ) {
			vccUrl=data.get("vccUrl");
		} else
		
		vccUrl = FEEnvManager.instance().getVccUrl(domain);
		
		// Checked after coreIp and vccUrl are resolved, so a missing farm ends here with a 500
		// view before any proxy is read.
		if(farm == null || FEEnvManager.instance().getOutboundProxy(farm) == null){
			view= new ResponseView(500, "Error getting farm details for the stationId", stationId);
			return view;
		}
		
		//use proxy if passed as query param else get from db
		if (data.get("proxy") !=null && !data.get("proxy").isEmpty() ) {
			proxy=data.get("proxy");
		} else
		
		proxy = FEEnvManager.instance().getOutboundProxy(farm);
		
		// The caller id may be absent; a fixed default is applied once the contact is known.
		String callerid = data.get("ani");
		
		// If softphone then load the SIP registration URI which was captured previously
		if ( station.getType() == Api.SOFTPHONE_VAL ){
			
			// Chooses between dialing the registered contact directly and routing through the
			// agent gateways.
			boolean featureEnabled = ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(), "PROXY_FOR_AGENT_CONNECT");
			log.info("Feature :"+"PROXY_FOR_AGENT_CONNECT" +" is "+ (featureEnabled ? "enabled" : "disabled"));
			
			//if feature not enabled 
			if (featureEnabled == false ) {
				
				// The registration contact is read again once after the configured delay, giving a
				// registration that is not yet stored one more chance.
				contact = StateRegistrationTable.getInstance().getContact( this.stationId );
				
				if (contact == null || contact.isEmpty()){
					log.warn("Error getting the contact for the stationId:"+this.stationId + " going to retry in:"+ConfManager.instance().getConnectApiRetryDelay()+ " msecs");
					//retry with the delay  
					FEManager.instance().threadSleep(ConfManager.instance().getConnectApiRetryDelay());
					
					contact = StateRegistrationTable.getInstance().getContact( this.stationId  );
				}
				
			} else {
				//feature enabled i.e., to send all agent connects to FVS 
				if ((ConfManager.instance().getDataCenterType() == 0 && RegsTable.getInstance().isRegistered(Long.toString(station.getSipUsername())) == StationRegistrationStatus.FOUND) || ConfManager.instance().getDataCenterType() == 1 ) {
					// The SIP username becomes the target. With data center type 0 this happens
					// only if the registration table reports the user as FOUND; with type 1 it
					// always happens. X-Sender=FVS is added to the command later.
					contact = Long.toString(station.getSipUsername());
					sipInterface="sofia/gateway/${distributor agent-gateways ${sofia profile sipinterface gwlist down}}/";
					sender="FVS";
				}
				
			}
			log.debug("StationConnectModel getView() softphone contact:" + contact );
			
			
			//load codec for softphone
			if (station.getCodecId() > 0){
				// A codec id of 0 or less means no codec profile, so no codec variables are added.
				codec = ConfigCodecProfilesTable.instance().getById( station.getCodecId() );
			}
		
		
		
	} else
		
		
		// If gateway use the configured URI
		
		
		if ( station.getType() == Api.GATEWAY_VAL ){
			contact = station.getUri();
			if (log.isDebugEnabled()) log.debug("StationConnectModel getView() gateway uri:" + contact);
			// load the codec 
			if (station.getCodecId() > 0){
				codec = ConfigCodecProfilesTable.instance().getById( station.getCodecId() );
			}
			

		}else 
			//PSTN use station number + outbound proxy 
			if (  station.getType() == Api.PSTN_VAL ){
			
				String number = station.getNumber();
				if(log.isDebugEnabled()) log.debug("StationConnectModel getView() pstn number [" + number + "] ");
				if (number == null || number.isEmpty()){
					view = new ResponseView(500,"Invalid number for the station",stationId);
					return view;
				}
			
				contact = number +"@"+ proxy;
				if(log.isDebugEnabled()) log.debug("StationConnectModel getView() pstn contact ["+ contact +"] ");
						
		
		
		}
		
		// Other station types, or failed lookups, leave the contact empty, and an exception view
		// with a 500 is raised.
		if (contact == null || contact.isEmpty() ){
			view = new ResponseView(500,"Error getting the uri or the contact for the stationId",stationId);
			FEManager.instance().throwExceptionView(Level.WARN, view);
		}
		
		//Add a default ANI if none was supplied
		if (callerid == null || callerid.isEmpty()){
			
				// The default is wrapped in single quotes so it forms one value inside the
				// variable block.
				callerid ="'+18001231234'";
				
			}
		
		// Originate leg to Agent
		
		cmd = "expand originate {origination_caller_id_name=" + callerid + ",origination_caller_id_number="+callerid +",hangup_after_bridge=false," +
	              "uuid_bridge_park_on_cancel=true,park_after_bridge=true," +
				  "vcc_url="+vccUrl+"," +
				  "domain_uid="+ domain.getDomainUid() + "," +
				  "station_id=" + stationId+"," +
				  "backend_api=" + "connect" + "," +
				  "event_id="+ eventId+","+
				  ("curl_connect_timeout="+ConfManager.instance().getCurlConnTimeout() +",")+ 
				  "curl_timeout=5,"+
				  "playback_delimiter=|,playback_terminators=none," +
				  "jitterbuffer_msec=120:200:20";
                  
                 // The domain uid is sent as a parameter on the INVITE To URI.
                 cmd+=",sip_invite_to_params=domainId="+domain.getDomainUid();
		
		
		// Each optional value is appended only when present and non-empty; these were already
		// checked against REFUSED.
		if (data.get("otgName") !=null && !data.get("otgName").isEmpty())
		cmd+=",sip_invite_from_params=otg="+data.get("otgName");
		
		if (data.get("sbcInfo") !=null && !data.get("sbcInfo").isEmpty())
		cmd+=",Five9-SBC-Info=call;"+data.get("sbcInfo");
		
		if (data.get("group") !=null && !data.get("group").isEmpty())
		cmd+=",Five9-Info=ITSP-call;grp="+data.get("group");
		
		if (data.get("uuid") !=null && !data.get("uuid").isEmpty())
		cmd+=",origination_uuid="+data.get("uuid");
		
		if (data.get("vccCallID") !=null && !data.get("vccCallID").isEmpty())
		cmd+=",vcc_call_id="+data.get("vccCallID");
		
		if (station.getType() == Api.GATEWAY_VAL ) {
			if (!ConfManager.instance().getGWSBCZone().equals("0.0.0.0")) {
				proxy = ConfManager.instance().getGWSBCZone();
			}
			log.debug("GATEWAY_VAL adding route_uri");
			cmd+=",sip_route_uri=sip:"+proxy;
		}
			
		if (station.getType() == Api.UC ) {
			if (!ConfManager.instance().getUCSBCZone().equals("0.0.0.0")) {
				proxy = ConfManager.instance().getUCSBCZone();
			}
			log.debug("UC adding route_uri");
			cmd+=",sip_route_uri=sip:"+proxy;
		}	
		if (data.get("timeout") !=null && !data.get("timeout").isEmpty()) {
			if (!ConfManager.instance().isInteger(data.get("timeout"))) {
				FEManager.instance().throwExceptionModel(Level.WARN,400,"StationConnectInvalidTimeout","Invalid timeout in station connect api");
			}
			// Milliseconds are turned into seconds by integer division (30500 gives 30), then
			// passed through validateCallTimeout. The result sets both the progress and answer
			// timeouts.
			int timeout=Integer.parseInt(data.get("timeout"));
			timeout = timeout/1000;
			timeout = UserValidation.instance().validateCallTimeout(timeout);
			cmd+=",leg_progress_timeout="+ timeout+ 
					",bridge_answer_timeout="+timeout;
		}
		
		// Enable rtp jitter buffer based on global setting or feature for domain.
		if (ConfManager.instance().getFreeswitchJitterBufferOnBridge() || ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(),
					"JB_ON_BRIDGE_FOR_STATION")) {
			// Set when the global switch or the domain's JB_ON_BRIDGE_FOR_STATION feature is on.
			cmd += ",rtp_jitter_buffer_during_bridge=true";
		}

		// Keep calls parked after recovery
		cmd+=",after_recovery_app=park";
			
		//load codec and add it to X-Bleg-Codec header
		String codecList = null;
		String bleg_codecList = null;
		if (codec != null){
			// Add telephone-event payload type if the valid RTP payload type
			if (codec.getPtype() > 95 && codec.getPtype() < 128) { // as per RFC
				// Only values in the dynamic RTP payload range 96 to 127 are used as the
				// telephone-event type.
				cmd += ",rfc2833-pt="+codec.getPtype(); 
			}

			codecList = FEManager.instance().getCodecList(codec);
			bleg_codecList = FEManager.instance().getBLegCodecList(codec);
			if( codecList != null && !codecList.isEmpty()){
				// The escaped single quotes keep the comma-separated codec list as one value in
				// the variable block.
				cmd+= ",X-Bleg-Codec=\\'";
				cmd+= codecList;
				cmd+= "\\'";
			}
			
		}
		if(log.isDebugEnabled()) log.debug("StationConnectModel getView() softphone contact:" + contact );
		// WebSocket contacts go through the WebRTC gateway and need OPUS; e.g. "PCMU,PCMA" becomes
		// "PCMU,PCMA,OPUS@8000h@20i", and no list becomes just the OPUS entry.
		if( contact.contains("transport=ws")){
			//reassign core VIP to webrtc gateway IP
			coreIp = ConfManager.instance().getWebrtcGw();
			if(codecList != null) codecList += ",";
			codecList = (codecList == null ? "" : codecList) + "OPUS@8000h@20i";
		}

		if( codecList != null && !codecList.isEmpty()){
			cmd+= ",codec_string=\\'";
			cmd+= codecList;
			cmd+= "\\'";
		}

		if( bleg_codecList != null && !bleg_codecList.isEmpty()){
			cmd+= ",X-Bleg-Codec=\\'";
			cmd+= bleg_codecList;
			cmd+= "\\'";
		}
		if ( sender !=null) {
			cmd+=",X-Sender="+sender;
		}

		// The variable block is closed, then the dial string follows; &park() parks the answered
		// leg so a later request can bridge it.
		cmd+="}"+ sipInterface + contact +" &park()";
		
		// Originate the agent leg and park
		
			if (log.isDebugEnabled()) log.debug("StationConnectModel originate request: [" + cmd + "] ");
		
		FSManager fsm = new FSManager();
		// Sent on a separate thread; the 200 below means only that the request was dispatched to
		// the core.
		fsm.runFSThread(cmd, coreIp, null,true);
		
		// Success
		log.debug("StationConnectModel returning 200OK");
		view = new ResponseView(200, "Sent Originate request", "ESL request sent");
		return view;
	}
	
}
