package com.syratec.frontend.db.exception;

/**
 * The Class NVoipRuntimeException.
 */
public class NVoipRuntimeException extends RuntimeException{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The id. */
	private long id;
	
	/** The message exception. */
	private String messageException;
	
	/**
	 * Instantiates a new n voip runtime exception.
	 */
	public NVoipRuntimeException(){
		
	}
	
	/**
	 * Instantiates a new n voip runtime exception.
	 *
	 * @param id the id
	 * @param message the message
	 */
	public NVoipRuntimeException(long id,String message){
		// The message is kept only in messageException and is not passed to RuntimeException, so
		// getMessage() returns null.
		this.id=id;
		this.messageException=message;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId(){
		return id;
	}
	
	/**
	 * Gets the message exception.
	 *
	 * @return the message exception
	 */
	public String getMessageException(){
		return messageException;
	}
	
}
