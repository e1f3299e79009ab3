/*
 * Adds calls to an existing conference by moving each call's media leg onto the server that hosts
 * the conference. getView checks the ids and the list, loads the conference row, and then takes
 * one of two paths. With a data-center type of 0 and a newlist entry, it acts on the given
 * uuid:ipv4:touser triples. Otherwise it resolves each callid in list from the dialog table. A
 * call on the conference's own server is transferred directly, a call on another server is first
 * originated from the conference server, and calls for a conference in another region are
 * collected and forwarded to that region's pop.
 */
package com.syratec.frontend.model.conference;

import com.syratec.frontend.db.tables.StateConference;
import com.syratec.frontend.db.tables.StateConferenceTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.manager.FSManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;
import com.syratec.frontend.view.ViewInterface;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class ConferenceAddModel {
	
    private String confId;
    private String eventId;
    static Logger log = LoggerFactory.getLogger( ConferenceAddModel.class );
    
    public ConferenceAddModel() {
    }
    
    public ConferenceAddModel(String confId, String eventId) {
        this.confId = confId;
        this.eventId = eventId;
    }
    
    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return confId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Returns 200 once every command is dispatched, 500 at the first conference, dialog or
     * originate failure, or the forwarded request's result. Commands already sent for earlier
     * entries stay in effect after a later failure. data must hold a non-empty list even when
     * newlist is used.
     */
    public ViewInterface getView(Map<String, String> data) throws ExceptionView {
        if (confId == null || confId.isEmpty() || eventId == null || eventId.isEmpty()) {
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "ConferenceAddCanNotFindConfId",
                    "Cannot find the  confId or eventid in Conference Add api");
        }

        if (data.get("list") == null || data.get("list").isEmpty()) {
            log.warn("ConferenceAdd insufficient params");
            FEManager.instance().throwExceptionModel(Level.WARN, 404, "ConferenceAddCanNotFindList",
                    "Cannot find the list in conference add api");
        }
        
        StateConference conf = StateConferenceTable.getInstance().getByConferenceUid(confId);
        if (conf == null || conf.getConferenceUid() == null || conf.getConferenceUid().isEmpty()) {
            return new ResponseView(500, "Error getting the conference details for the confId:",confId);
        }

       // A null conference address is allowed only when the data-center type is nonzero and the
       // conference has a non-empty region other than this instance's, since that request is
       // forwarded rather than handled here. For example, type 0 with a null ipv4 always gets 500.
       // This also keeps conf_ipv4 non-null in the type-0 branch below.
       if ((conf.getIpv4() == null) && ((ConfManager.instance().getDataCenterType() == 0) || (conf.getRegion() == null 
       	       || conf.getRegion().isEmpty() || (conf.getRegion().contentEquals(ConfManager.instance().getRegion()))))) {
       	   return new ResponseView(500, "Error getting the conference details for the confId:",confId);
       }
        if(log.isDebugEnabled()) log.debug("ConferenceAddModel conference conferenceUid :"+conf.getConferenceUid()+", ipv4:"+conf.getIpv4());
        String conf_ipv4 = conf.getIpv4();

        FSManager fsm = new FSManager();
        String cmd = null;
        // Holds each unbridged uuid and its bridge partner, so a bridge whose two legs are both
        // listed is torn down only once.
        Set<String> unbridged = new HashSet<String>();

        // newlist holds comma-separated uuid:ipv4:touser triples such as u1:h1:101,u2:h2:102, the
        // format the list loop builds before forwarding. This branch never reads list and always
        // returns at its end.
        if ((ConfManager.instance().getDataCenterType() == 0) && data.get("newlist") != null && !data.get("newlist").isEmpty()){
		    String [] array = data.get("newlist").split(",");
		    for (String uuid_ipv4_touser : array) {
			    String [] array1 = uuid_ipv4_touser.split(":");
			    // Entries with fewer than three colon-separated parts are skipped, and parts after
			    // the third are ignored.
			    if ((array1.length < 3) || (array1[0] == null) || (array1[1] == null) || (array1[2] == null))
				    continue;
			    // Each part is pasted into a space-separated command, where whitespace would split
			    // it into extra arguments.
			    if (StringUtils.containsWhitespace(array1[0]) || StringUtils.containsWhitespace(array1[1])
					    || StringUtils.containsWhitespace(array1[2])) {
				    log.warn("ConferenceAdd skipping malformed newlist entry");
				    continue;
			    }
			    if(log.isDebugEnabled()) log.debug("Call FS:"+array1[1]+" conference FS:"+conf_ipv4);

			    // The first part may be either a uuid or a callid, so both lookups are tried.
			    StateDialog callDialog = StateDialogTable.getInstance().getRowByUuid(array1[0]);
			    if (callDialog == null) {
				    callDialog = StateDialogTable.getInstance().getRowByCallid(array1[0]);
			    }
			    if ((callDialog != null) && (callDialog.getBridged() == 1)) { //send unbridge command to the original call FS
				    // Only dialogs in this instance's region are unbridged here.
				    if (!unbridged.contains(callDialog.getUuid()) && callDialog.getRegion().contentEquals(ConfManager.instance().getRegion())) {
        			    fsm.unbridge(callDialog);
					    unbridged.add(callDialog.getUuid());
					    if (callDialog.getBridgeUuid() != null && !callDialog.getBridgeUuid().isEmpty())
						    unbridged.add(callDialog.getBridgeUuid());
        		    }
			    }

			    if(array1[1].contentEquals(conf_ipv4)){ //if same FS, uuid transfer
				    cmd = "uuid_transfer "+array1[0]+"  conference:"+conf.getConferenceUid()+" inline";
				    fsm.runFSThread(cmd, conf.getIpv4(),null,false);               
			    }
			    else{ //different FS, originate from conf FS to user 
				    // Originates a new leg from the conference server to touser at the call's
				    // server, carrying the original uuid as caller id name and confId as conf_id,
				    // and parks it until the transfer below.
				    String originate_str = new StringBuilder()
						    .append("originate {origination_caller_id_name=")
						    .append(array1[0])
						    .append(",origination_caller_id_number='FS',conf_id=")
						    .append(this.confId)
						    .append(",")
						    .append("jitterbuffer_msec=120:200:20")
						    .append("}")
						    .append("sofia/sipinterface/")
						    .append(array1[2])
						    .append("@")
						    .append(array1[1])
						    .append(" &park()").toString();					
				    // For a reply containing OK, the second space-separated token is the new leg's
				    // uuid: +OK abc followed by a newline gives abc after the trim. Any other
				    // reply leaves call_uuid null and ends the request with 500.
				    String response = fsm.send(originate_str, conf_ipv4);
				    String call_uuid = null;
				    if (StringUtils.isNotBlank(response)) {
					    if (response.contains("OK")) {
						    String[] tokens = response.split(" ");
						    call_uuid = tokens[1];
						    call_uuid.replace("\n", "").replace("\r", "");
					    }
				    }
				    if (call_uuid == null) {
					    return new ResponseView(500, "Error originating the call into the conference for the uuid:", array1[0]);
				    }
				    call_uuid = call_uuid.trim();
				    // Marks the new leg with call state 2 and records the original uuid as its HA
				    // uuid, which ConferenceKickModel falls back on when a callid is not found.
				    StateDialogTable.getInstance().updateCallState(call_uuid, 2);
				    StateDialogTable.getInstance().updateHaUuid(call_uuid,array1[0]);
				    cmd = "uuid_transfer "+call_uuid+"  conference:"+conf.getConferenceUid()+" inline"; 
				    fsm.runFSThread(cmd, conf.getIpv4(),null,false);				    
			    }

		    }
			   log.debug("ConferenceAddModel returning 200OK");
			   return new ResponseView(200, "Sent ESL request","ESL request sent");
        
        }
        
        // Collects uuid:ipv4:touser triples for calls whose conference is in another region.
        String uuid_ipv4_touser = "";
        String[] array = data.get("list").split(",");
        for (String callid : array){
            if(log.isDebugEnabled()) log.debug("ConferenceAddModel list callid:"+callid);

            StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
            if (callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty() || callDialog.getIpv4() == null) {
                return new ResponseView(500, "Error getting the dialog details for the callid:",callid);
            }
            if(log.isDebugEnabled()) log.debug("ConferenceAddModel getView() DB  call  uuid:"+callDialog.getUuid()+", ipv4:"+callDialog.getIpv4());            
            
            String call_uuid = callDialog.getUuid();
            String call_ipv4 = callDialog.getIpv4();
            // A bridged call is left bridged only when its region is the conference's region and
            // that region is not this instance's. Otherwise it is unbridged here.
            if ((callDialog.getBridged() == 1 ) && (!unbridged.contains(callDialog.getUuid())) &&
                    (callDialog.getRegion().contentEquals(ConfManager.instance().getRegion()) || StringUtils.isBlank(conf.getRegion()) || !(callDialog.getRegion().contentEquals(conf.getRegion())))) { //send unbridge command to the original call FS
                fsm.unbridge(callDialog);
                unbridged.add(callDialog.getUuid());
                if (callDialog.getBridgeUuid() != null && !callDialog.getBridgeUuid().isEmpty())
                   unbridged.add(callDialog.getBridgeUuid());
            }        

   		// For a conference in another region, the call is only added to the triple list, so two
   		// calls give u1:h1:101,u2:h2:102.
   		if ((conf.getRegion() != null && !conf.getRegion().isEmpty() && !conf.getRegion().contentEquals(ConfManager.instance().getRegion()))){
   			if (uuid_ipv4_touser.isEmpty())
   			    uuid_ipv4_touser += callDialog.getUuid()+":"+callDialog.getIpv4()+":"+callDialog.getSipToUser();
   			else
   			    uuid_ipv4_touser += ","+callDialog.getUuid()+":"+callDialog.getIpv4()+":"+callDialog.getSipToUser();
   			   
   		}
   		else {
            if(log.isDebugEnabled()) 
            	log.debug("Call FS:"+call_ipv4+" conference FS:"+conf_ipv4);
            	
            if(call_ipv4.contentEquals(conf_ipv4)){ //if same FS, uuid transfer
               cmd = "uuid_transfer "+call_uuid+"  conference:"+conf.getConferenceUid()+" inline";
               fsm.runFSThread(cmd, conf.getIpv4(),null,false);               
            }
            else{ //different FS, originate from conf FS to user 
               String originate_str = new StringBuilder()
                   .append("originate {origination_caller_id_name=")
                   .append(callDialog.getUuid())
                   .append(",origination_caller_id_number='FS',conf_id=")
                   .append(this.confId)
                   .append(",")
                   .append("jitterbuffer_msec=120:200:20")
                   .append("}")
                   .append("sofia/sipinterface/")
                   .append(callDialog.getSipToUser())
                   .append("@")
                   .append(callDialog.getIpv4())
                   .append(" &park()").toString();
               // The reply is parsed the same way as in the newlist branch.
               String res = fsm.send(originate_str, conf_ipv4); //send to conf fs
                if (StringUtils.isNotBlank(res)) {
                    if (res.contains("OK")) {
                        String[] tokens = res.split(" ");
                        call_uuid = tokens[1];
                        call_uuid.replace("\n", "").replace("\r", "");
                    }
                }
                if (StringUtils.isBlank(res) || !res.contains("OK")) {
                    return new ResponseView(500, "Error originating the call into the conference for the callid:", callid);
                }
                call_uuid = call_uuid.trim();
                StateDialogTable.getInstance().updateCallState(call_uuid, 2);
                StateDialogTable.getInstance().updateHaUuid(call_uuid,callDialog.getUuid());               
                cmd = "uuid_transfer "+call_uuid+"  conference:"+conf.getConferenceUid()+" inline"; 
                fsm.runFSThread(cmd, conf.getIpv4(),null,false);               

            }
   		}
        }
        
        // Forwarding needs collected triples, a data-center type of 1 and a remote conference
        // region. The PUT carries data with newlist added and goes to the conference's domain and
        // region.
        if (!uuid_ipv4_touser.isEmpty() && (ConfManager.instance().getDataCenterType() == 1) && (conf.getRegion() != null && !conf.getRegion().isEmpty() && !conf.getRegion().contentEquals(ConfManager.instance().getRegion()))){
            data.put("newlist", uuid_ipv4_touser);
            return FEManager.instance().forwardRequestToPop(HttpMethod.PUT ,conf.getDomainId(),conf.getRegion(), this.confId, data);
        } else {
           log.debug("ConferenceAddModel returning 200OK");
           return new ResponseView(200, "Sent ESL request","ESL request sent");
        }
        
    }
    

}
