/*
 * Exposes REST endpoints under the feature prefix that record a feature's state in
 * ConfigFeatureTable, either globally (domain passed as null) or for one domain. Each PUT handler
 * asks the table whether a row for that domain and feature exists, then updates it or adds one
 * with a fixed state number, so a repeated call overwrites the row rather than adding a second
 * one. A DBResultModel with error code 0 becomes a 200 SUCCESS ResponseView serialised to JSON by
 * FEManager. Any other result is passed to ExceptionManager.thrw with NVOIP_DB_ERROR before a 500
 * ERROR view is built. The DELETE handler removes entries by feature name alone.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.ConfigFeatureTable;
import com.syratec.frontend.manager.ExceptionManager;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.view.ResponseView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FeatureController extends BaseController
{

    private static final String FEATURE_PREFIX = "/rs/svc/feature";
    Logger logger = LoggerFactory.getLogger(FeatureController.class);
	/**
	 * Shared ExceptionManager singleton that every handler uses to report database failures.
	 */
	private static final ExceptionManager exception = ExceptionManager.instance();

	
    /**
     * Writes state 2 under a null domain. For a path value of " chat " the lookup and the write
     * use "chat", while the response text echoes the untrimmed value.
     */
    @RequestMapping(value = FEATURE_PREFIX + "/{featureName}/enableToAll", method = RequestMethod.PUT)
    @ResponseBody
    public String featureEnableToAll(@PathVariable("featureName") String featureName, @RequestBody(required = false) Map<String, String> data) throws Exception
    {
    	DBResultModel result = null;
		// The existence check chooses between update and add, so the (null, name) pair is stored
		// once however many times the route is called.
		if (ConfigFeatureTable.getInstance().exists(null, featureName.trim()))
    	{
    		result = ConfigFeatureTable.getInstance().update(null,  featureName.trim(), 2);
    	}
    	else
    	{
    		result = ConfigFeatureTable.getInstance().add(null, featureName.trim(), 2);
    	}
    	// A null result is handled like a nonzero error code and falls through to the failure
    	// path.
    	if (result != null && result.getErrorCode() == 0L)
    	{
    		return FEManager.instance().parseJson(new ResponseView(200, "Successfully Enabled the feature:" + featureName, "SUCCESS"));
    	}
    	// The 500 view on the next line is returned only if thrw returns normally.
    	exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Enabling the feature:" + featureName + " Failed in the Data Center");
    	return FEManager.instance().parseJson(new ResponseView(500, "Error enabling the feature:" + featureName, "ERROR"));
    }

    /**
     * Same upsert as enableToAll, but it writes state 3 under a null domain.
     */
    @RequestMapping(value = FEATURE_PREFIX + "/{featureName}/disableToAll", method = RequestMethod.PUT)
    @ResponseBody
    public String featureDisableToAll(@PathVariable("featureName") String featureName, @RequestBody(required = false) Map<String, String> data) throws Exception
    {
    	DBResultModel result = null;
    	if (ConfigFeatureTable.getInstance().exists(null, featureName.trim()))
    	{
    		result = ConfigFeatureTable.getInstance().update(null,  featureName.trim(), 3);
    	}
    	else
    	{
    		result = ConfigFeatureTable.getInstance().add(null, featureName.trim(), 3);
    	}
    	// Success needs both a non-null result and error code 0, the same test as the enable
    	// route.
    	if (result != null && result.getErrorCode() == 0L)
    	{
    		return FEManager.instance().parseJson(new ResponseView(200, "Successfully Disable the feature:" + featureName, "SUCCESS"));
    	}
    	exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Disabling the feature:" + featureName + " Failed in the Data Center");
    	return FEManager.instance().parseJson(new ResponseView(500, "Error disabling the feature:" + featureName, "ERROR"));
    }

	
    /**
     * Per-domain variant that stores state 1. Both domainUid and featureName are trimmed before
     * the lookup and the write, but the messages quote the untrimmed values.
     */
    @RequestMapping(value = FEATURE_PREFIX + "/{featureName}/domain/{domainUid}/enable", method = RequestMethod.PUT)
    @ResponseBody
    public String featureEnableToDomain(@PathVariable("featureName") String featureName, @PathVariable("domainUid") String domainUid, @RequestBody(required = false) Map<String, String> data) throws Exception
    {
    	DBResultModel result = null;
    	if (ConfigFeatureTable.getInstance().exists(domainUid.trim(), featureName.trim()))
    	{
    		result = ConfigFeatureTable.getInstance().update(domainUid.trim(), featureName.trim(), 1);
    	}
    	else
    	{
    		result = ConfigFeatureTable.getInstance().add(domainUid.trim(), featureName.trim(), 1);
    	}
    	if (result != null && result.getErrorCode() == 0L)
    	{
    		return FEManager.instance().parseJson(new ResponseView(200, "Successfully Enabled the feature:" + featureName, "SUCCESS"));
    	}
    	// The error text names both the feature and the domain, so a failure can be traced to one
    	// domain's row.
    	exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Enabling the feature:" + featureName + " for the domain:" + domainUid + " Failed in the Data Center");
    	return FEManager.instance().parseJson(new ResponseView(500, "Error enabling the feature:" + featureName + " for the domain:" + domainUid, "ERROR"));
    }

    /**
     * Per-domain counterpart of the enable route that stores state 0. Its success message also
     * names the domain, unlike the enable route's.
     */
    @RequestMapping(value = FEATURE_PREFIX + "/{featureName}/domain/{domainUid}/disable", method = RequestMethod.PUT)
    @ResponseBody
    public String featureDisableToDomain(@PathVariable("featureName") String featureName, @PathVariable("domainUid") String domainUid, @RequestBody(required = false) Map<String, String> data) throws Exception
    {
    	DBResultModel result = null;
    	
    	if (ConfigFeatureTable.getInstance().exists(domainUid.trim(), featureName.trim()))
    	{
    		result = ConfigFeatureTable.getInstance().update(domainUid.trim(), featureName.trim(), 0);
    	}
    	else
    	{
    		result = ConfigFeatureTable.getInstance().add(domainUid.trim(), featureName.trim(), 0);
    	}
    	if (result != null && result.getErrorCode() == 0L)
    	{
    		return FEManager.instance().parseJson(new ResponseView(200, "Successfully Disable the feature:" + featureName + " for the domain:" + domainUid, "SUCCESS"));
    	}
    	exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "Disabling the feature:" + featureName + " for the domain:" + domainUid + " Failed in the Data Center");
    	return FEManager.instance().parseJson(new ResponseView(500, "Error disabling the feature:" + featureName + " for the domain:" + domainUid, "ERROR"));
    }
    
    /**
     * Passes only the trimmed feature name to deleteAll, with no domain argument.
     */
    @RequestMapping(value = FEATURE_PREFIX + "/{featureName}", method = RequestMethod.DELETE)
    @ResponseBody
    public String featureDeleteAll(@PathVariable("featureName") String featureName, @RequestBody(required = false) Map<String, String> data) throws Exception
    {
    	DBResultModel result = ConfigFeatureTable.getInstance().deleteAll(featureName.trim());

    	// A nonzero error code reports the failure; zero skips to the 200 view below.
    	if (result.getErrorCode() != 0L)
    	{
    		exception.thrw(ExceptionManager.NVOIP_DB_ERROR, "deleting all entries for the feature:" + featureName +  " Failed in the Data Center");
        	return FEManager.instance().parseJson(new ResponseView(500, "Error deleting all entries for the feature:" + featureName, "ERROR"));
    	}
    	return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted all entries for the feature:" + featureName, "SUCCESS"));
    }
}
