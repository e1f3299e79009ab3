/*
 * Validates a SIP provider uid through a lazily created shared instance. The uid is trimmed and
 * rejected when null, blank, "0" or over 50 characters, then optionally checked against
 * ConfigSipProvidersTable for presence or absence.
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigSipProvidersTable;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipProviderErrorCodesValidation {
    private static volatile SipProviderErrorCodesValidation errorCodeValidation = null;
    private static final Logger logger = LoggerFactory.getLogger(SipProviderErrorCodesValidation.class);
    private static final ExceptionManager exception = ExceptionManager.instance();

    public static SipProviderErrorCodesValidation instance() {
        if(errorCodeValidation==null) {
            synchronized (SipProviderErrorCodesValidation.class) {
                if(errorCodeValidation == null) {
                    errorCodeValidation = new SipProviderErrorCodesValidation();
                }
            }
        }
        return errorCodeValidation;
    }

    /**
     * isExist reports a uid already in ConfigSipProvidersTable and doesNotExist reports one that
     * is absent; with both false no lookup runs.
     */
    public String validateProviderUid(String uid, boolean isExist, boolean doesNotExist) {
        if(logger.isDebugEnabled()) {
            logger.debug("Trying to validate provider id ["+uid+"] ");
        }
        // "0" after trimming is treated as no id, alongside null and blank input.
        if(uid==null || uid.isEmpty() || uid.trim().isEmpty() || uid.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "Validation failed: No provider id ");
        }
        uid = uid.trim();
        // Measured after trimming: 50 characters pass and 51 fail.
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
            logger.debug("Provider id ["+uid+"] successfully validated ");
        }
        return uid;
    }
}
