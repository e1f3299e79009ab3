package com.syratec.frontend.model.user;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * User request body. It is sent on to the POPs as it came, so it holds exactly the body's fields.
 */
@XmlRootElement
public class PostUserModel {

	private String domainId;
	private String firstName;
	private String lastName;
	private String type;

	public PostUserModel(){}

	public void setDomainId(String domainId){
		this.domainId = domainId;
	}
	public String getDomainId(){
		return this.domainId;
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
	public void setType(String type){
		this.type = type;
	}
	public String getType(){
		return this.type;
	}

	@Override
	public String toString() {
		return "[domainId=" + getDomainId() + "][firstName=" + getFirstName() + "][lastName=" + getLastName()
			+ "][type=" + getType() + "]";
	}
}
