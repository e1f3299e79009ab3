package com.syratec.frontend.controller;

import com.syratec.frontend.db.exception.DBExceptionView;
import com.syratec.frontend.db.exception.NVoipRuntimeException;
import com.syratec.frontend.manager.FEManager;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Turns what the handlers throw into the reply: the HTTP code and texts of an ExceptionView or
 * DBExceptionView, or a 500 with the id and message of an NVoipRuntimeException, each as a
 * ResponseView JSON body. As an advice it does the same for the controllers that do not extend it.
 */
@ControllerAdvice
public class BaseController {
	private static final Logger logger = LoggerFactory.getLogger(BaseController.class);

	@ExceptionHandler(ExceptionView.class)
	public ResponseEntity<String> handleExceptionView(ExceptionView e) {
		return reply(new ResponseView(e.getHttpErrorCode(), e.getHttpErrorMessage(), e.getErrorMessage()));
	}

	@ExceptionHandler(DBExceptionView.class)
	public ResponseEntity<String> handleDBExceptionView(DBExceptionView e) {
		return reply(new ResponseView(e.getHttpErrorCode(), e.getHttpErrorMessage(), e.getErrorMessage()));
	}

	@ExceptionHandler(NVoipRuntimeException.class)
	public ResponseEntity<String> handleNVoipRuntimeException(NVoipRuntimeException e) {
		return reply(new ResponseView(500, e.getMessageException(), "Error code:" + e.getId()));
	}

	private ResponseEntity<String> reply(ResponseView view) {
		logger.warn("Request failed: " + view);
		return ResponseEntity.status(view.getHttpResponseCode()).contentType(MediaType.APPLICATION_JSON)
				.body(FEManager.instance().parseJson(view));
	}
}
