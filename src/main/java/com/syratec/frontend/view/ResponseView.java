/*
 * Holds the result of an API call as an HTTP status code, a short response text and a message. The
 * no-arg constructor and the getter and setter pairs let JAXB create and fill it as an XML root
 * element.
 */
package com.syratec.frontend.view;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class ResponseView implements ViewInterface, Serializable {
	private static final long serialVersionUID = 1L;
	
	static Logger log = LoggerFactory.getLogger(ResponseView.class);

	private int httpResponseCode;
	private String response;
	private String responseMessage;
	
	public ResponseView() {
	};

	public ResponseView(int httpResponseCode, String response, String responseMessage) {
		this.httpResponseCode = httpResponseCode;
		this.response = response;
		this.responseMessage = responseMessage;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public String toString() {
		// For example, new ResponseView(200, "Sent ESL request", "ESL request sent") prints as
		// "Sent ESL request(200) ESL request sent".
		return response + "(" + httpResponseCode + ") " + responseMessage;
	}

}
