/*
 * Validates user fields through one shared lazily created instance. Each method treats null,
 * empty, whitespace-only and "0" input as missing and reports that with a field-specific code
 * through the shared ExceptionManager. It then trims the value, checks its length and returns the
 * trimmed value for the caller to store. validateUserUid can also check the userUid column in
 * ConfigUserTable to demand that the id is new or that it already exists.
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigUserTable;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserValidation {

	private static volatile UserValidation userValidation = null;
	private final static Logger logger = LoggerFactory.getLogger(UserValidation.class);
	private final static ExceptionManager exception = ExceptionManager.instance();

	// Double-checked locking on the volatile field: the instance is created at
	// most once and the same instance is returned on every call.
	public static UserValidation instance() {
		if (userValidation == null) {
			synchronized (UserValidation.class) {
				if (userValidation == null) {
					userValidation = new UserValidation();
				}
			}
		}

		return userValidation;
	}

	public String validateUserUid(String userUid, boolean isExist, boolean doesNotExist) {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validate user id [" + userUid + "] isExist [" + isExist + "] doesNotExist [" + doesNotExist + "] ");
		}

		// The "0" test runs on the trimmed text, so " 0 " also counts as a missing id.
		if (userUid == null || userUid.isEmpty() || userUid.trim().isEmpty() || userUid.trim().equals("0")) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_NOT_FOUND, "Could not find user id while validating user ");
		}
		userUid = userUid.trim();

		// The length is measured after trimming, so "  abc  " counts as 3 characters.
		if (userUid.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_UID_LARGER_THAN_50_CHARACTERS, "The user id [" + userUid + "] is larger than 50 characters [" + userUid.length() + " > 50 ] ");
		}

		// isExist rejects an id that is already stored, and doesNotExist rejects an id that is not
		// stored. Passing both as true makes every id hit one of the two checks.
		if (isExist && ConfigUserTable.instance().isColExist("userUid", userUid)) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_ALREADY_EXISTS, "The user id [" + userUid + "] already exist ");
		}

		if (doesNotExist && !ConfigUserTable.instance().isColExist("userUid", userUid)) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_DOES_NOT_EXIST, "The user id [" + userUid + "] does not exist ");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("User id [" + userUid + "] successfully validated");
		}

		return userUid;
	}

	public String validateFirstName(String firstName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validate first name [" + firstName + "]");
		}

		if (firstName == null || firstName.isEmpty() || firstName.trim().isEmpty() || firstName.trim().equals("0")) {
			exception.thrw(ExceptionManager.NVOIP_USER_FNAME_NOT_FOUND, "Could not find first name while validating user ");
		}
		firstName = firstName.trim();

		// The limit here is 250 characters after trimming, the same as for the last name.
		if (firstName.length() > 250) {
			exception.thrw(ExceptionManager.NVOIP_USER_FNAME_LARGER_THAN_50_CHARACTERS, "The first name [" + firstName + "] is larger than 250 characters [" + firstName.length() + " > 250 ] ");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("First name [" + firstName + "] successfully validated");
		}

		return firstName;
	}

	public String validateLastName(String lastName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validate lastName [" + lastName + "]");
		}
		if (lastName == null || lastName.isEmpty() || lastName.trim().isEmpty() || lastName.trim().equals("0")) {
			exception.thrw(ExceptionManager.NVOIP_USER_LNAME_NOT_FOUND, "Could not find last name while validating user ");
		}
		lastName = lastName.trim();

		if (lastName.length() > 250) {
			// The limit is 250 characters, measured on the trimmed name.
			exception.thrw(ExceptionManager.NVOIP_USER_LNAME_LARGER_THAN_50_CHARACTERS, "The last name [" + lastName + "] is larger than 250 characters [" + lastName.length() + " > 250 ] ");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("LName [" + lastName + "] successfully validated");
		}

		return lastName;
	}

	public int validateUserType(String type) {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validate type");
		}

		// The type is not trimmed, so " 5" passes this check, but Integer.parseInt then throws
		// NumberFormatException; any non-numeric text fails the same way.
		if (type == null || type.isEmpty()) {
			exception.thrw(2200013, "Could not find type ");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("type is successfully validated");
		}

		return Integer.parseInt(type);
	}

	public int validateCallTimeout(int timeout) {
		// A timeout of 0 means unset and is replaced by 100000; negative values are returned
		// unchanged.
		if (timeout == 0) {
			timeout = 100000;
		}

		return timeout;

	}
}
