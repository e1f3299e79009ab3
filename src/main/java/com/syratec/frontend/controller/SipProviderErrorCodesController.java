/*
 * Exposes REST add, update, delete and read of SIP provider error-code entries keyed by a SIP code
 * in the path, storing each through the ConfigSipProviderErrorCodesTable singleton. Add and update
 * take resultString and providerId from the JSON body, but only update validates them first. Each
 * write checks the table's DBResultModel error code: zero gives a 200 SUCCESS view, and any other
 * code leads to logging, an exception-manager report and a 500 ERROR view, all serialized by
 * FEManager.parseJson. These handlers set no MDC entry, so the SIP code appears only in the log
 * and error message text.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigSipProviderErrorCodesTable;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.view.ResponseView;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SipProviderErrorCodesController extends BaseController{

	/**
	 * Root of the paths; the SIP code is the last segment, for example
	 * /rs/svc/providerErrorCodes/486.
	 */
	private static final String PROVIDERERRORCODES_PREFIX = "/rs/svc/providerErrorCodes";
	private static final Logger logger = LoggerFactory.getLogger(SipProviderErrorCodesController.class);
	private static final ExceptionManager exception = ExceptionManager.instance();
	
	@RequestMapping(value = PROVIDERERRORCODES_PREFIX + "/{sipCode}", method = RequestMethod.POST)
	@ResponseBody
	public String addConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode, @RequestBody Map<String, String> map) throws Exception {

		// No validation runs before this call, so a missing resultString or providerId reaches the
		// table as null; this is where add differs from update.
		DBResultModel result = ConfigSipProviderErrorCodesTable.instance().add(sipCode, map.get("resultString"), map.get("providerId"));
		if(result.getErrorCode() != 0) {
			// The providerId in this log comes from the body and prints as null when absent, while
			// sipCode comes from the path.
			logger.error("Error adding the provider with providerId {} error code {}: {}", map.get("providerId"), sipCode, result.getErrorString());
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Adding the error code:" + sipCode + " Failed: " + result.getErrorString());
			return FEManager.instance().parseJson(new ResponseView(500, "Error adding the provider error codes", "ERROR"));
		 }
		 return FEManager.instance().parseJson(new ResponseView(200, "Successfully added the provider error codes", "SUCCESS"));
	}
	
	@RequestMapping(value = PROVIDERERRORCODES_PREFIX + "/{sipCode}", method = RequestMethod.PUT)
	@ResponseBody
	public String updateConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode, @RequestBody Map<String, String> map) throws Exception {
		// Both fields are checked in this order. With {"resultString":" ","providerId":"7"} the
		// loop stops on resultString, because isBlank treats null, empty and whitespace-only
		// values alike.
		String[] requiredFields = new String[] {"resultString", "providerId"};
		
		// The first blank field ends the request with an error before the table is touched, so a
		// partial update never reaches the update call.
		for(String field : requiredFields) {
			if(StringUtils.isBlank(map.get(field))){
				logger.error("Error updating the provider with providerId {} error code {}: {} is empty", map.get("providerId"), sipCode, field);
				// Validation failures are reported with NVOIP_NOT_FOUND rather than the db error
				// code, which separates them from table errors, though the client gets the same
				// 500 view either way.
				exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Validation failed: No " + field + " for the error code:" + sipCode);
				return FEManager.instance().parseJson(new ResponseView(500, "Error updating the provider error codes", "ERROR"));
			}
		}
		
		 // Reached only when both fields are non-blank; the values are passed unchanged, so
		 // surrounding whitespace that isBlank looked past is not trimmed.
		 DBResultModel result = ConfigSipProviderErrorCodesTable.instance().update(sipCode, map.get("resultString"), map.get("providerId"));
		 if(result.getErrorCode() != 0) {
			 logger.error("Error updating the provider with providerId {} error code {}: {}", map.get("providerId"), sipCode, result.getErrorString());
			 exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Updating the error code:" + sipCode + " Failed: " + result.getErrorString());
			 return FEManager.instance().parseJson(new ResponseView(500, "Error updating the provider error codes", "ERROR"));
		 }
		 return FEManager.instance().parseJson(new ResponseView(200, "Successfully updated the provider error codes", "SUCCESS"));
	}
	
	@RequestMapping(value = PROVIDERERRORCODES_PREFIX + "/{sipCode}", method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode) throws Exception {

		// Deletes by SIP code alone; no body is read, so nothing narrows the delete to one
		// provider.
		DBResultModel result = ConfigSipProviderErrorCodesTable.instance().delete(sipCode);
		if(result.getErrorCode() != 0) {
			logger.error("Error deleting the provider error code {}: {}", sipCode, result.getErrorString());
			exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Deleting the error code:" + sipCode + " Failed: " + result.getErrorString());
			return FEManager.instance().parseJson(new ResponseView(500, "Error deleting the provider error codes", "ERROR"));
		}
		return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted the provider error codes", "SUCCESS"));
	}
	
	@RequestMapping(value = PROVIDERERRORCODES_PREFIX + "/{sipCode}", method = RequestMethod.GET)
	@ResponseBody
	public String getConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode) throws Exception {

		// The get result is serialized as returned, with no error-code check.
		return FEManager.instance().parseJson(ConfigSipProviderErrorCodesTable.instance().get(sipCode));
	}
}
