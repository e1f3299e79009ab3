/*
 * Creates a conference for a domain by recording it in the conference state table and sending an
 * originate command that dials a loopback leg into it on a core media server. The caller sets the
 * domain and event ids, then calls getView, which validates them, builds or accepts a conference
 * name and picks where the conference runs. In the multi data center mode with a list of call ids,
 * it picks the region and core that most of the existing legs use, and it may forward the whole
 * request to another region's front end. Otherwise it runs locally: it marks the local region,
 * picks a core IP, builds the originate string and hands it to FSManager.
 */
package com.syratec.frontend.model.domain;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigFarm;
import com.syratec.frontend.db.tables.ConfigFarmTable;
import com.syratec.frontend.db.tables.ConfigFeatureTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEEnvManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.validation.ValidationManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class DomainConferenceCreateModel {
	
	
	private String domainId;
	
	private String eventId;
	static Logger log = LoggerFactory.getLogger(DomainConferenceCreateModel.class);
	
	public DomainConferenceCreateModel(){
		
	}
	
	public DomainConferenceCreateModel(String domainId, String eventId ){
		this.domainId = domainId;
		this.eventId = eventId;
	}
	
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
	
	public String getDomainId() {
		return domainId;
	}
	
	public void setEventId( String eventId) {
		this.eventId = eventId;
	}
	
	public String getEventId() {
		return eventId;
	}
	
	/**
	 * Random UUID text used as the suffix of default conference names, so two calls for the same
	 * domain get different names.
	 */
	public static String randomString(){
       return UUID.randomUUID().toString();
	}
	
	
	
	/**
	 * Needs domainId and eventId set first. data may be null; it is read for confName, list and
	 * coreIp. When the request is forwarded, confName and coreIp are written into data, so a
	 * caller passing a list must pass a mutable map.
	 */
	public ViewInterface getView( Map<String, String> data ) throws ExceptionView {
		
		ExceptionManager exception = ExceptionManager.instance();
		
		if (domainId == null ){
			exception.thrw(404L,"Cannot find the domain id in domain create conference api" );
		}
		if (eventId == null ){
			exception.thrw(404L,"Cannot find the event id in domain create conference api" );
		}
		if (!ValidationManager.instance().isValidOriginateValue(eventId)) {
			FEManager.instance().throwExceptionModel(Level.WARN, 400, "DomainConferenceCreateInvalidEventId", "Cannot recognize the event id in domain create conference api");
		}
		
		ResponseView view;
		String coreIp=null;
		String confRegion = ConfManager.instance().getRegion();
		// Default name, e.g. domain 42 gives "conf_42_" followed by a UUID; a non-empty confName
		// in data replaces it.
		String confName = "conf_"+domainId+"_"+randomString();
		
		if (data !=null && data.get("confName") != null && !data.get("confName").isEmpty()){
			confName = data.get("confName");
		}
		// Checked after the override so a caller-supplied name is checked too, since it is pasted
		// into the originate string.
		if (!ValidationManager.instance().isValidOriginateValue(confName)) {
			FEManager.instance().throwExceptionModel(Level.WARN, 400, "DomainConferenceCreateInvalidConfName", "Cannot recognize the conference name in domain create conference api");
		}
		
		// The farm is needed later both for the pop lookup and for the default core IP.
		ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domainId);
		
		//Add conference into database 
		DBResultModel result = StateConferenceTable.getInstance().add(domainId, confName, null, null);
		
		// A non-zero error code means the row was not added; no originate is sent in that case.
		if (result.getErrorCode() != 0){
			log.warn("Error adding conference into DB:" + confName );
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, result.getErrorString() );
			view = new ResponseView(500, "Database error","Error adding conference into the DB");
			return view;
		}
		
		//Multi dc check  
		//if data center type is multi i.e. 1
		if ( ConfManager.instance().getDataCenterType() == 1 && data !=null && data.get("list") != null &&  !data.get("list").isEmpty() ){
			
			// list holds comma-separated call ids; each one is looked up in the dialog table, and
			// legs without a dialog row or IPv4 are only logged.
			String []array=data.get("list").split(",");
			ArrayList<String> regions = new ArrayList<String>();
			Map <String,ArrayList<String>> cores = new HashMap<String, ArrayList<String>>();
			
			for (String callid : array) {
			    
				if(log.isDebugEnabled()) log.debug("DomainConferenceCreateModel list callid:"+callid);
				//get the dialog details
				StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
				
				//valid dialog record exists 
				if (callDialog !=null && callDialog.getUuid() != null && !callDialog.getUuid().isEmpty() && callDialog.getIpv4() != null ) {
					
					String region = callDialog.getRegion();
					String ipv4 = callDialog.getIpv4();
					
					// One region entry per valid leg, so the later majority vote counts legs; core
					// IPs are grouped by region for the second vote.
					regions.add(region);
					
					ArrayList<String> regionCores=cores.get(region);
					
					if (regionCores == null ){
						regionCores = new ArrayList<String>();
						cores.put(region,regionCores);
					}
					
					if (ipv4!= null && !ipv4.isEmpty()){
						regionCores.add(ipv4);
					}
					
					
					
				}
				//we do not have dialog details for one or more legs
				else {
					if(log.isDebugEnabled()) log.debug("DomainConferenceCreateMode Error getting the dialog details for the callid:"+callid );
				}
			}
			
			// No leg resolved, so the just-added conference row is deleted before the error.
			if ( regions.size() <=0 ){
				log.warn("Error getting the dialog detail from DB:" + confName );
				StateConferenceTable.getInstance().delete(confName);
				exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Error getting the list dialogs from the DB" );
				view = new ResponseView(500, "Database error", "getting the list dialogs from the DB");
				return view;
			}
			
			
			
			//find region from regions that has max occurances 
			confRegion = FEManager.instance().getMaxOccurances(regions);
			
			//pick the core that has max occurances in that region
			coreIp=FEManager.instance().getMaxOccurances(cores.get(confRegion));
			
			//forward the request to the other region only if the confRegion is different
			if ( !confRegion.contentEquals(ConfManager.instance().getRegion()) ){
				// Example: legs in regions A, A, B give A; if A is not the local region, the
				// request goes to A's pop with the same conference name. Only a 200 reply ends
				// here, after recording A as the region; any other reply, or no pop, falls through
				// to local handling.
				ConfigPop pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), confRegion);
				if (pop != null ){
					
					//now forward the request to the pop 
					//first build the query parameters to be sent as part of the request 
					data.put("confName", confName);
					// The majority core wins; the pop's core VIP is used when no core IP was
					// found.
					data.put("coreIp", (coreIp !=null? coreIp:pop.getCoreVip()) );
					view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT,pop.getFeVip(), confRegion, domainId, data );
					if ( view.getHttpResponseCode() == 200 ){
						//update the region in the other pop and return
						StateConferenceTable.getInstance().updateRegion( confName, confRegion );
						return view;
					}
				}
				
			}
			
		
		}
		
		//Update conference into database 
		//Update region to local pop
		StateConferenceTable.getInstance().updateRegion(confName, ConfManager.instance().getRegion() );
		
		//if coreIp passed in as query parameter then use that or use local pop 
		if (data !=null && data.get("coreIp") != null && !data.get("coreIp").isEmpty()){
			// A core IP in data takes precedence; after a failed forward this is the value written
			// into data above.
			coreIp = data.get("coreIp");
		}
		//if core ip info is not set 
		else if (coreIp == null ){
			// Last resort: the farm's default core.
			coreIp = FEEnvManager.instance().getCoreIp(farm);
		}
		
		// Load the VCC URL for the domain
		ConfigDomain domain = ConfigDomainTable.instance().get(domainId);
		// Passed to the media server as vcc_url so its events reach the domain's callback URL.
		String vccUrl = FEEnvManager.instance().getVccUrl( domain );

		// Per-domain feature flag that adds no_comfort_noise to the originate variables.
		boolean featureEnabled = false;
		if (StringUtils.isNotBlank(getDomainId())) {
			featureEnabled = ConfigFeatureTable.getInstance().isFeatureEnabled(getDomainId(),
					"NO_COMFORTNOISE_ON_CONFERENCE");
		}

		// A loopback leg named CONFLOOP-<name> is originated into the conference with the endconf
		// flag. Its variables carry the conference id, event id, VCC URL and domain so the backend
		// can report on it.
		String originate_str = "originate {"
	                +"origination_caller_id_name='PBX',"
	                +"origination_caller_id_number='PBX',"
	                +"dtmf_seq=0," 
			+ (featureEnabled ? "no_comfort_noise=true," : "")
	                +"conf_id=" + confName+","
	                + "backend_api=" + "createConference" + ","
	                + "event_id="+ eventId+"," 
	                + "vcc_url=" +vccUrl +","
	                + "domain_uid="+domain.getDomainUid()+","
	                + "jitterbuffer_msec=120:200:20"
	                +"}loopback/CONFLOOP-"+confName+" conference:" + confName+"++flags{endconf}" + " inline" ;
	                
		if (log.isDebugEnabled()) log.debug("user connect originate request: [" + originate_str + "] ");

		FSManager fsm = new FSManager();
		
		// Sent on a separate thread, so the 200 below means only that the request was dispatched,
		// not that the conference started.
		fsm.runFSThread(originate_str, coreIp, null, false);
		
		// Success
		log.debug("DomainConferenceCreatetModel returning 200OK");
		
		// The conference name is returned so later calls can refer to it.
		view = new ResponseView(200, "Sent Originate request", "conferenceId:" + confName );
		return view;
	}

}
