package com.syratec.frontend.db;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class DBResultModel.
 */
@XmlRootElement
public class DBResultModel {
	
	/** The error code. */
	private long errorCode;
	
	/** The error string. */
	private String errorString;
	
	/**
	 * Instantiates a new DB result model.
	 */
	public DBResultModel() {}

	/**
	 * Instantiates a new DB result model.
	 *
	 * @param id the id
	 * @param message the message
	 */
	public DBResultModel(long id, String message) {
		// The id argument is stored as the error code.
		this.errorCode = id;
		this.errorString = message;
	}
	
	/**
	 * Sets the error code.
	 *
	 * @param errorCode the new error code
	 */
	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public long getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Sets the error string.
	 *
	 * @param errorString the new error string
	 */
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}	
	
	/**
	 * Append error string.
	 *
	 * @param append_string the append string
	 */
	public void appendErrorString(String append_string) {
		// Adds the text to the end of the current message with no separator in between.
		this.errorString = this.errorString + append_string;
	}
	
	/**
	 * Gets the error string.
	 *
	 * @return the error string
	 */
	public String getErrorString(){
		return errorString;
	}
}
