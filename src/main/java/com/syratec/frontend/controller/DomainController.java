package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.manager.ConfManager;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.model.domain.DomainConferenceCreateModel;
import com.syratec.frontend.model.domain.GetDomainModel;
import com.syratec.frontend.model.domain.PostDomainModel;
import com.syratec.frontend.validation.DomainValidation;
import com.syratec.frontend.view.ResponseView;

import java.util.List;
import java.util.Map;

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

@Controller
public class DomainController extends BaseController {
	private static final String DOMAIN_PREFIX = "/rs/svc/domain";
	private static final ExceptionManager exception = ExceptionManager.instance();
	Logger logger = LoggerFactory.getLogger(DomainController.class);
	
	/**
	 * This method is used to add the domain
	 * @param domainId
	 * @param model
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(value=DOMAIN_PREFIX + "/{domainId}", 
			method=RequestMethod.POST)
	@ResponseBody
	public String domainPostDomainId(@PathVariable("domainId") String domainId, 
										@RequestBody PostDomainModel model) throws Exception {
		
		MDC.put("tid", "|domainId:" + domainId);
	
		model.validate();

		DBResultModel result = ConfigDomainTable.instance().add(domainId,
										model.getFarmId(),
										model.getDomainName(),
										model.getVccUrl(),
										model.getGlobal());
		if (result.getErrorCode() != 0) {
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, result.getErrorString() + " [" + domainId + "]");
			return FEManager.instance().parseJson(new ResponseView(500, "Error adding the domain", "ERROR"));
		}
		
		if ((ConfManager.instance().getDataCenterType() == 1) && 
			(model.getGlobal().contentEquals("1"))) {
			
			List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainId);
			if (pops != null) {
		        for (int i=0; i < pops.size(); i++) {
		        	//Create the URL
		        	String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + DOMAIN_PREFIX + "/" + domainId;
		        	//Send the request to add the domain
					String view = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
					if ((view == null) || (view.contains("-ERR"))) {
						logger.warn("Error adding domain in the POP [" + pops.get(i).getRegion() + "]");
					}
		        }
			}
		}
		return FEManager.instance().parseJson(new ResponseView(200, "Successfully added domain", "SUCCESS"));
	}
	
	/**
	 * This method is used to delete the domain
	 * @param domainId
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(value=DOMAIN_PREFIX + "/{domainId}", 
			method=RequestMethod.DELETE)
	@ResponseBody
	public String deleteDomainDomainId(@PathVariable("domainId") String domainId) throws Exception {
		
		MDC.put("tid", "|domainId:" + domainId);

		//Get the Domain from the DB
		ConfigDomain domain = ConfigDomainTable.instance().get(domainId);
		if (domain == null) {
			logger.warn("Error deleting the domain -[" + domainId + "] can not find the domain in the DB");
			return FEManager.instance().parseJson(new ResponseView(500, 
					"Error deleting the domain -[" + domainId + "] can not find the domain in the dB", "ERROR"));
		}
		
		if ((ConfManager.instance().getDataCenterType() == 1) && 
			(domain.getType() == 1)) {
			
			List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainId);
			if (pops != null) {
		        for (int i=0; i < pops.size(); i++) {
		        	//Create the URL
		        	String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + DOMAIN_PREFIX + "/" + domainId;
		        	//Send the request to delete the domain
					String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
					if ((view == null) || (view.contains("-ERR"))) {
						logger.warn("Error deleting domain in the POP [" + pops.get(i).getRegion() + "]");
					}
		        }
			}
		}
		ConfigDomainTable.instance().delete(domainId);
		
		Thread.sleep(500);
		return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted the domain", "SUCCESS"));
	}
	
	/**
	 * Returns the uids of all the domains
	 * @return
	 */
	@RequestMapping(value=DOMAIN_PREFIX + "/get", 
			   method=RequestMethod.GET)
	@ResponseBody
	public String domainGetDomain() {
		return FEManager.instance().parseJson(ConfigDomainTable.instance().getDomainUids());
	}
	
	
	@RequestMapping(value=DOMAIN_PREFIX + "/{domainId}", 
			   method=RequestMethod.GET)
	@ResponseBody
	public String getDomainDomainId(@PathVariable("domainId") String domainId) throws Exception {
		MDC.put("tid", "|domainId:" + domainId);
		return FEManager.instance().parseJson( new GetDomainModel( ConfigDomainTable.instance().get(domainId) ) );
	}
	
	/**
	 * This method is used to update the domain
	 * @param domainId
	 * @param model
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(value=DOMAIN_PREFIX + "/{domainId}", 
			method=RequestMethod.PUT)
	@ResponseBody
	public String putDomainDomainId(@PathVariable("domainId") String domainId, 
									@RequestBody PostDomainModel model) throws Exception {
		
		MDC.put("tid", "|domainId:" + domainId);
		
		//Before adding or updating any data Checks to check if that domain exists in the DB
		ConfigDomain domainBefore = ConfigDomainTable.instance().get(domainId);
		DBResultModel result = null;
		
		if (domainBefore == null) {
			model.validate();
			result = ConfigDomainTable.instance().add(domainId,
											model.getFarmId(),
											model.getDomainName(),
											model.getVccUrl(),
											model.getGlobal());
		} else {
			//Update here
			domainId = DomainValidation.instance().validateDomainUid(domainId, false, true);
			
			model.validate();
			result = ConfigDomainTable.instance().update(domainId,
					model.getFarmId(),
					model.getDomainName(),
					model.getVccUrl(),
					model.getGlobal());
		}
				
		//If the update was fine then propagate the change	
		if (result.getErrorCode() != 0) {
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, result.getErrorString() + " [" + domainId + "]");
			return FEManager.instance().parseJson(new ResponseView(500, "Error updating the domain", "ERROR"));
		} else {
			//Get the domain so that the changes propagate into the POPs
			ConfigDomain domain = ConfigDomainTable.instance().get(domainId);
			
			//If this handling domainuid is a global one then see the POP table and forward the request to all the POPs
			//where that particular domainUid is present
			if ((ConfManager.instance().getDataCenterType() == 1) && (domain.getType() == 1)) {
				List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainId);
				if (pops != null) {
			        for (int i=0; i < pops.size(); i++) {
			        	//Create the URL
			        	String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + DOMAIN_PREFIX + "/" + domainId;
			        	//Send the request to add or update the domain
						String view = FEManager.instance().sendRequest(HttpMethod.PUT, url, model); 
						if ((view == null) || (view.contains("-ERR"))) {
							logger.warn("Error adding domain in the POP [" + pops.get(i).getRegion() + "]");
						}
			        }
				}
			} else if ((ConfManager.instance().getDataCenterType() == 1) && 
					   (domain.getType() == 0) && 
					   (domainBefore != null)) {
				//Check is this domain was previously a global domain so it has to be deleted
				if (domainBefore.getType() == 1) {
					//Get the POP list and set delete calls
					List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainId);
					if (pops != null) {
				        for (int i=0; i < pops.size(); i++) {
				        	//Create the URL
				        	String url = "http://" + pops.get(i).getFeVip() + ":8080/frontend" + DOMAIN_PREFIX + "/" + domainId;
				        	//Send the request to delete the domain
							String view = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
							if ((view == null) || (view.contains("-ERR"))) {
								logger.warn("Error deleting domain in the POP [" + pops.get(i).getRegion() + "]");
							}
				        }
					}
				}
 			}
		}		
		return FEManager.instance().parseJson(new ResponseView(200, "Successfully updated the domain", "SUCCESS"));
	}
	
	
	/**
	 * This method creates the conference for the event through the domain conference model
	 * @param domainId
	 * @param eventId
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value=DOMAIN_PREFIX + "/{domainId}/event/{eventId}/createConference", 
			   method=RequestMethod.PUT)
	@ResponseBody
		public String createConf(@PathVariable("domainId") String domainId, 
				@PathVariable("eventId") String eventId, 
				@RequestBody(required=false) Map<String,String> data) throws Exception {		
		MDC.put("tid", "|domainId:" + domainId);	
		
		DomainConferenceCreateModel model = new DomainConferenceCreateModel(domainId, eventId);
		
		return FEManager.instance().parseJson(model.getView(data));
	}
}
