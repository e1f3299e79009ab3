package com.syratec.frontend.db.exception;

/**
 * The Class DBExceptionView.
 */
public class DBExceptionView extends Exception  {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The http error code. */
	private int httpErrorCode;
	
	/** The http error message. */
	private String httpErrorMessage;
	
	/** The error message. */
	private String errorMessage;

	/**
	 * Instantiates a new DB exception view.
	 */
	public DBExceptionView() { super(); }
	
	/**
	 * Instantiates a new DB exception view.
	 *
	 * @param message the message
	 */
	public DBExceptionView(String message) { super(message); }
	
	/**
	 * Instantiates a new DB exception view.
	 *
	 * @param httpErrorCode the http error code
	 * @param httpErrorMessage the http error message
	 * @param errorMessage the error message
	 */
	public DBExceptionView(int httpErrorCode, String httpErrorMessage, String errorMessage) {
		// The message is not passed to Exception, so getMessage() returns null here. Callers read
		// the three getters instead.
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
		this.errorMessage = errorMessage;
	}

	/**
	 * Sets the http error code.
	 *
	 * @param httpErrorCode the new http error code
	 */
	public void setHttpErrorCode(int httpErrorCode) {
		// This defaults to 0 when either of the other constructors is used.
		this.httpErrorCode = httpErrorCode;
	}

	/**
	 * Gets the http error code.
	 *
	 * @return the http error code
	 */
	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	/**
	 * Sets the http error message.
	 *
	 * @param httpErrorMessage the new http error message
	 */
	public void setHttpErrorMessage(String httpErrorMessage) {
		this.httpErrorMessage = httpErrorMessage;
	}

	/**
	 * Gets the http error message.
	 *
	 * @return the http error message
	 */
	public String getHttpErrorMessage() {
		return httpErrorMessage;
	}

	/**
	 * Sets the error message.
	 *
	 * @param errorMessage the new error message
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Gets the error message.
	 *
	 * @return the error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
