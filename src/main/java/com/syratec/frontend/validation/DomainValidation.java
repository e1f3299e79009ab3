/*
 * Checks and normalises domain fields: each method logs at debug level, reports a bad value
 * through the shared exception manager with a specific error code, and returns the trimmed value.
 * Only the uid check consults the domain table, with two flags choosing whether the uid must be
 * new or must already exist.
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainValidation {
	
	/**
	 * Volatile so the double-checked locking in instance() publishes a fully built object; the
	 * lock is taken only while the instance is still null.
	 */
	private static volatile DomainValidation domainValidation = null;
	private static final Logger logger = LoggerFactory.getLogger(DomainValidation.class);
	private static final ExceptionManager exception = ExceptionManager.instance();
	
	public static DomainValidation instance() {
		if (domainValidation == null) {
			synchronized(DomainValidation.class) {
				if (domainValidation == null) {
					domainValidation = new DomainValidation();
				}
			}
		}
		return domainValidation;
	}

	public String validateDomainUid( String domainUid, boolean isExist, boolean doesNotExist )  {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validate domain uid ["+domainUid+"] ");
		}
		// A uid of "0" is refused like a blank one, and " 0 " too since the test trims first.
		if ((domainUid==null)||domainUid.isEmpty()||domainUid.trim().isEmpty()||domainUid.trim().equals("0")) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_UID_NOT_FOUND, "Could not find domain id in domain validation ");
		}
		domainUid=domainUid.trim();
		// The limit applies after trimming, so padding spaces around a 50-character uid do not
		// count against it.
		if (domainUid.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_LARGER_THAN_51_CHARACTERS, "The domain id ["+domainUid+"] is larger than 51 characters ["+domainUid.length()+" > 50 ] ");
		}
		// isExist requires the uid to be absent from the table and doesNotExist requires it to be
		// present; with both false no lookup is made.
		if (isExist&& (ConfigDomainTable.instance().get(domainUid)!=null)) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_ALREADY_EXISTS, "The domain ["+domainUid+"] already exists ");
		}
		if (doesNotExist&& (ConfigDomainTable.instance().get(domainUid)==null)) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOES_NOT_EXISTS, "The domain ["+domainUid+"] does not exist ");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Domain id ["+domainUid+"] successfully validated ");
		}
		return domainUid;
	}
	

	public String validateDomainName( String domainName )  {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validate domain name ["+domainName+"] ");
		}
		if ((domainName==null)||domainName.isEmpty()||domainName.trim().isEmpty()) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_NAME_NOT_FOUND, "Could not find name in domain validation ");
		}
		domainName=domainName.trim();
		// Names may be up to 250 characters after trimming.
		if (domainName.length() > 250) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_NAME_LARGER_THAN_51_CHARACTERS, "The domain id ["+domainName+"] is larger than 51 characters ["+domainName.length()+" > 50 ] ");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Domain name ["+domainName+"] successfully validated ");
		}
		return domainName;
	}
	

	public String validateVccUrl( String  vccUrl )  {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validated vcc url ["+vccUrl+"] ");
		}
		// Only presence is checked; the URL's form is not.
		if ((vccUrl==null)||vccUrl.isEmpty()||vccUrl.trim().isEmpty()) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_VCC_URL_NOT_FOUND, "The vcc url is not found ");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Vcc url ["+vccUrl+"] successfully validated ");
		}
		vccUrl=vccUrl.trim();
		return vccUrl;
	}

	public String validateType( String  type )  {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to validated type ["+type+"] ");
		}
		// A missing or blank type defaults to "0", so null, "" and "  " all return "0".
		if ((type==null)||type.isEmpty()||type.trim().isEmpty()) {
			type="0";
		}
		type=type.trim();
		// After trimming only "0" or "1" is accepted: " 1 " returns "1", while "2" or "01" is
		// refused.
		if (!((type.contentEquals("0"))||(type.contentEquals("1")))) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_INVALID_TYPE, "The type  is invalid <0 or >1");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("type  ["+type+"] successfully validated ");
		}
		type=type.trim();
		return type;
	}

}
