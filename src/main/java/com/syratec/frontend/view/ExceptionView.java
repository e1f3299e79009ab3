/*
 * Exception that carries an HTTP status code, the HTTP status text and a separate error message,
 * all of which can be set through the constructor or through setters after creation.
 */
package com.syratec.frontend.view;

public class ExceptionView extends Exception {
	private static final long serialVersionUID = 1L;
	private int httpErrorCode;
	private String httpErrorMessage;
	private String errorMessage;

	public ExceptionView() {}

	/**
	 * Sets only the inherited message, so the code stays 0 and both strings stay null.
	 */
	public ExceptionView(String message) {
		super(message);
	}

	/**
	 * The inherited message stays null here, separate from errorMessage.
	 */
	public ExceptionView(int httpErrorCode, String httpErrorMessage, String errorMessage) {
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
		this.errorMessage = errorMessage;
	}

	public void setHttpErrorCode(int httpErrorCode) {
		this.httpErrorCode = httpErrorCode;
	}

	public int getHttpErrorCode() {
		return this.httpErrorCode;
	}

	public void setHttpErrorMessage(String httpErrorMessage) {
		this.httpErrorMessage = httpErrorMessage;
	}

	public String getHttpErrorMessage() {
		return this.httpErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

}
