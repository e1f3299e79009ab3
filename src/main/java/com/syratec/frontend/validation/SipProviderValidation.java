/*
 * Validates SIP provider fields through a lazily created shared instance. Provider and codec uids
 * follow one pattern: trim, reject null, blank, "0" or over 50 characters, then optional presence
 * or absence checks against ConfigSipProvidersTable or ConfigCodecProfilesTable. Provider names
 * get the same blank and length checks and must not already be in use.
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigCodecProfilesTable;
import com.syratec.frontend.db.tables.ConfigSipProvidersTable;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipProviderValidation {
    private static volatile SipProviderValidation providerValidation = null;
    private static final Logger logger = LoggerFactory.getLogger(SipProviderValidation.class);
    private static final ExceptionManager exception = ExceptionManager.instance();

    public static SipProviderValidation instance() {
        if(providerValidation==null) {
            synchronized (SipProviderValidation.class) {
                if(providerValidation == null) {
                    providerValidation = new SipProviderValidation();
                }
            }
        }
        return providerValidation;
    }

    /**
     * isExist reports a uid already in ConfigSipProvidersTable and doesNotExist one that is
     * absent; with both false no table lookup is made.
     */
    public String validateProviderUid(String uid, boolean isExist, boolean doesNotExist) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate provider id ["+uid+"]");
        }
        // "0" after trimming counts as no id, just as null or blank input does.
        if(uid==null || uid.isEmpty() || uid.trim().isEmpty() || uid.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Validation failed: No provider id ");
        }
        uid = uid.trim();
        if(uid.length()>50) {
            exception.thrw(ExceptionManager.NVOIP_TOO_BIG, "The provider id ["+uid+"] is larger than 51 characters ["+uid.length()+" > 50 ] ");
        }
        if(isExist) {
            if (ConfigSipProvidersTable.instance().get(uid) != null) {
                exception.thrw(ExceptionManager.NVOIP_ALREADY_EXISTS, "The provider [" + uid + "] already exists ");
            }
        }
        if(doesNotExist) {
            if (ConfigSipProvidersTable.instance().get(uid) == null) {
                exception.thrw(ExceptionManager.NVOIP_NOT_FOUND_IN_DB, "The provider [" + uid + "] does not exist ");
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Provider id ["+uid+"] successfully validated");
        }
        return uid;
    }

    /**
     * Same rules as validateProviderUid, but lookups go to ConfigCodecProfilesTable, so a codec
     * uid is never checked against providers.
     */
    public String validateCodecUid(String uid, boolean isExist, boolean doesNotExist) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate codec id ["+uid+"]");
        }
        if(uid==null || uid.isEmpty() || uid.trim().isEmpty() || uid.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Validation failed: No codec id ");
        }
        uid = uid.trim();
        // The limit is measured on the trimmed uid, so 50 characters pass and 51 fail.
        if(uid.length()>50) {
            exception.thrw(ExceptionManager.NVOIP_TOO_BIG, "The codec id ["+uid+"] is larger than 51 characters ["+uid.length()+" > 50 ] ");
        }
        if(isExist) {
            if (ConfigCodecProfilesTable.instance().get(uid) != null) {
                exception.thrw(ExceptionManager.NVOIP_ALREADY_EXISTS, "The codec [" + uid + "] already exists ");
            }
        }
        if(doesNotExist) {
            if (ConfigCodecProfilesTable.instance().get(uid) == null) {
                exception.thrw(ExceptionManager.NVOIP_NOT_FOUND_IN_DB, "The codec [" + uid + "] does not exist ");
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("codec id ["+uid+"] successfully validated");
        }
        return uid;
    }

    public String validateName(String name) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate provider name ["+name+"]");
        }
        if(name==null || name.isEmpty() || name.trim().isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Validation failed: No name ");
        }
        name = name.trim();
        if(name.length()>50) {
            exception.thrw(ExceptionManager.NVOIP_TOO_BIG, "The name ["+name+"] is larger than 51 characters ["+name.length()+" > 50 ] ");
        }
        // Unlike the uid checks, this lookup has no flag: any name that getByName returns a
        // provider for is reported as taken, the provider's own current name included.
        if (ConfigSipProvidersTable.instance().getByName(name) != null) {
            exception.thrw(ExceptionManager.NVOIP_ALREADY_EXISTS, "The provider [" + name + "] already exists ");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("provider name ["+name+"] successfully validated");
        }
        return name;
    }
}
