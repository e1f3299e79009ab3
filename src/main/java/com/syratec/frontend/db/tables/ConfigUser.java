package com.syratec.frontend.db.tables;

/**
 * One row of the ConfigUser table. userId and domainId are the numeric row ids; userUid is the id
 * the API uses.
 */
public class ConfigUser {

	/** The user id. */
	private long userId;

	/** The user uid. */
	private String userUid;

	/** The domain id. */
	private long domainId;

	/** The first name. */
	private String firstName;

	/** The last name. */
	private String lastName;

	/** The type. */
	private int type;

	/**
	 * Instantiates a new config user.
	 */
	public ConfigUser() {
		this.userId = 0;
		this.userUid = null;
		this.domainId = 0;
		this.firstName = null;
		this.lastName = null;
		this.type = 0;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserUid() {
		return userUid;
	}

	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "ConfigUser [userId=" + userId + "][userUid=" + userUid + "][domainId=" + domainId
				+ "][firstName=" + firstName + "][lastName=" + lastName + "][type=" + type + "]";
	}
}
