package com.syratec.frontend.model.user;

import com.syratec.frontend.db.tables.ConfigUser;
import com.syratec.frontend.manager.ExceptionManager;

/**
 * Read view of one user, both the user GET reply and an entry of the users of a domain. It holds
 * the user uid, not the row's numeric id.
 */
public class GetUserModel {

	private final static ExceptionManager exception = ExceptionManager.instance();

	private String userId;
	private String firstName;
	private String lastName;
	private int type;

	public GetUserModel(){}

	public GetUserModel(ConfigUser configUser){
		// A null user is reported through the exception manager before any field is read.
		if(configUser == null) exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_NOT_FOUND, "Could not find the user when trying to get user data ");

		this.userId = configUser.getUserUid();
		this.firstName = configUser.getFirstName();
		this.lastName = configUser.getLastName();
		this.type = configUser.getType();
	}

	public void setUserId(String userId){
		this.userId = userId;
	}
	public String getUserId(){
		return this.userId;
	}
	public void setFirstName(String firstName){
		this.firstName = firstName;
	}
	public String getFirstName(){
		return this.firstName;
	}
	public void setLastName(String lastName){
		this.lastName = lastName;
	}
	public String getLastName(){
		return this.lastName;
	}
	public void setType(int type){
		this.type = type;
	}
	public int getType(){
		return this.type;
	}
}
