/*
 * Handles a PUT to /rs/svc/vcc/{vccContact}/cancelUnanswered. The contact from the path is used to
 * build a VccCancelUnansweredModel, and the optional JSON body is passed to its getView. FEManager
 * then turns the resulting ResponseView into the JSON string that is returned. The time spent on
 * the model work is logged at debug level.
 */
package com.syratec.frontend.controller;

import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.model.vcc.VccCancelUnansweredModel;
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

/**
 * The Class VccController.
 */
@Controller
public class VccController extends BaseController {
	
	/** The Constant VCC_PREFIX. */
	private static final String VCC_PREFIX = "/rs/svc/vcc";

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(VccController.class);

	/**
	 * Instantiates a new vcc controller.
	 */
	public VccController() {
		logger.debug( "Starting VCC controller " );
	}

	/**
	 * Cancel unanswered.
	 *
	 * @param contact the contact
	 * @param jsonParams the json params
	 * @return the string
	 * @throws Exception the exception
	 */
	@RequestMapping( value = { VCC_PREFIX + "/{vccContact}/cancelUnanswered" }, method = RequestMethod.PUT )
	@ResponseBody
	public String cancelUnanswered( 
			@PathVariable("vccContact") String contact,
			@RequestBody( required = false ) Map<String, String> jsonParams)
		throws Exception 
	{
		// Timing covers only building the model and calling getView; the serialization on the
		// return line is not counted.
		long startTime = System.nanoTime();
		VccCancelUnansweredModel model = new VccCancelUnansweredModel( contact );
		// jsonParams is null when the request has no body, since the body is optional.
		ResponseView view = (ResponseView) model.getView( jsonParams );

		long endTime = System.nanoTime();
		if ( logger.isDebugEnabled() ) {
			// Integer division truncates to whole milliseconds, so for example 2,499,999 ns is
			// logged as 2.
			logger.debug("cancelUnanswered API took time in ms:" + ( endTime - startTime) / 1000000 );
		}

		return FEManager.instance().parseJson(view);
	}
}
