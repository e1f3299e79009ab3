/*
 * Serves REST create, update, delete and read of SIP provider configuration under
 * /rs/svc/provider/{providerId}, and each handler hands its work to the ConfigSipProvidersTable
 * singleton. Every handler first tags the thread's logging context with the provider id. The three
 * writing handlers then check the DBResultModel error code: zero gives a 200 SUCCESS ResponseView,
 * and any other code is logged, passed to the exception manager and answered with a 500 ERROR
 * view. Every response is a JSON string built by FEManager.parseJson.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigSipProvidersTable;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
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
public class SipProviderController extends BaseController{
	
	/**
	 * Shared path root; each mapping appends /{providerId}, so all four HTTP methods target the
	 * same URL, for example /rs/svc/provider/p1.
	 */
	private static final String PROVIDER_PREFIX = "/rs/svc/provider";
	private static final Logger logger = LoggerFactory.getLogger(SipProviderController.class);
	/**
	 * One exception manager instance is held for the class and used by every failure path.
	 */
	private static final ExceptionManager exception = ExceptionManager.instance();
	
	 @RequestMapping(value = PROVIDER_PREFIX + "/{providerId}", method = RequestMethod.POST)
	 @ResponseBody
	 public String addSipProvider(@PathVariable("providerId") String providerId, @RequestBody Map<String, String> map) throws Exception{
		 // MDC values are per thread, so log lines written later on this request thread carry
		 // "|providerId:" plus the id, for example "|providerId:p1"; it is set before the table
		 // call so the failure log below is tagged too.
		 MDC.put("tid", "|providerId:" + providerId);

		 // Seven body fields are read by fixed keys and passed by position; a key absent from the
		 // JSON arrives as null, and any other keys in the body are ignored.
		 DBResultModel result = ConfigSipProvidersTable.instance().add(providerId, map.get("name"), map.get("flags"), map.get("fromUser"), map.get("fromDomain"), map.get("toDomain"), map.get("codecId"), map.get("inboundDelay"));
		 // A nonzero error code is logged with the table's error string and answered as an error.
		 if(result.getErrorCode() != 0) {
			 logger.error("Error adding the provider with providerId {}: {} ", providerId, result.getErrorString());
			 // The exception manager gets the db error code and a message naming the provider and
			 // the table's error text; the 500 response below is returned only if this call comes
			 // back normally.
			 exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Adding the providerId:" + providerId + " Failed: " + result.getErrorString());
			 return FEManager.instance().parseJson(new ResponseView(500, "Error adding the provider", "ERROR"));
		 }
		 return FEManager.instance().parseJson(new ResponseView(200, "Successfully added the provider", "SUCCESS"));
	 }
	 
	 @RequestMapping(value = PROVIDER_PREFIX + "/{providerId}", method = RequestMethod.PUT)
	 @ResponseBody
	 public String updateSipProvider(@PathVariable("providerId") String providerId, @RequestBody Map<String, String> map) throws Exception{
		 MDC.put("tid", "|providerId:" + providerId);

		 // Uses the same seven body keys as add, in the same order, so null is passed for any key
		 // the client left out.
		 DBResultModel result = ConfigSipProvidersTable.instance().update(providerId, map.get("name"), map.get("flags"), map.get("fromUser"), map.get("fromDomain"), map.get("toDomain"), map.get("codecId"), map.get("inboundDelay"));
		 // As with add, a failed update is logged and answered as an error.
		 if(result.getErrorCode() != 0) {
			 logger.error("Error updating the provider with providerId {}: {}", providerId, result.getErrorString());
			 exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Updating the providerId:" + providerId + " Failed: " + result.getErrorString());
			 return FEManager.instance().parseJson(new ResponseView(500, "Error updating the provider", "ERROR"));
		 }
		 return FEManager.instance().parseJson(new ResponseView(200, "Successfully updated the provider", "SUCCESS"));
	 }
	 
	 @RequestMapping(value = PROVIDER_PREFIX + "/{providerId}", method = RequestMethod.DELETE)
	 @ResponseBody
	 public String deleteSipProvider(@PathVariable("providerId") String providerId) throws Exception{
		 MDC.put("tid", "|providerId:" + providerId);

		 // Delete needs only the path id; no request body is read.
		 DBResultModel result = ConfigSipProvidersTable.instance().delete(providerId);
		 if(result.getErrorCode() != 0) {
			 logger.error("Error deleting the provider with providerId {}: {}", providerId, result.getErrorString());
			 exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Deleting the providerId:" + providerId + " Failed: " + result.getErrorString());
			 return FEManager.instance().parseJson(new ResponseView(500, "Error deleting the provider", "ERROR"));
		 }
		 return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted the provider", "SUCCESS"));
	 }
	 
	 @RequestMapping(value = PROVIDER_PREFIX + "/{providerId}", method = RequestMethod.GET)
	 @ResponseBody
	 public String getSipProvider(@PathVariable("providerId") String providerId) throws Exception{
		 MDC.put("tid", "|providerId:" + providerId);

		// Whatever the table's get returns is serialized directly by parseJson, with no success or
		// failure check here.
		return FEManager.instance().parseJson(ConfigSipProvidersTable.instance().get(providerId));
	 }

}
