/*
 * Checks number ids and numbers through a lazily created shared instance. validateNumberId rejects
 * missing or "0" ids and can require the id to be known to ConfigNumberTable; validateNumber
 * rejects only null.
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.db.tables.ConfigNumberTable;
import com.syratec.frontend.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberValidation {
    private static volatile NumberValidation numberValidation = null;
    private static final Logger logger = LoggerFactory.getLogger(NumberValidation.class);
    private static final ExceptionManager exception = ExceptionManager.instance();

    public static NumberValidation instance() {
        if(numberValidation == null) {
            synchronized (NumberValidation.class) {
                if(numberValidation == null) {
                    numberValidation = new NumberValidation();
                }
            }
        }
        return numberValidation;
    }

    public String validateNumberId(String numberId, boolean notExist) {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to validate number id [" + numberId + "] ");
        }
        // The string "0", after trimming, counts as a missing id, so " 0 " is rejected as well.
        if (numberId == null || numberId.isEmpty() || numberId.trim().isEmpty() || numberId.trim().equals("0")) {
            exception.thrw(ExceptionManager.NVOIP_NUMBER_NUMBER_ID_NOT_FOUND, "Could not find number id in number validation ");
        }
        numberId = numberId.trim();
        // With the flag set, the id must already be found by isNumberIdExist; the trimmed id is
        // the one looked up.
        if (notExist) {
            if (!ConfigNumberTable.instance().isNumberIdExist(numberId)) {
                exception.thrw(ExceptionManager.NVOIP_NUMBER_NUMBER_ID_NOT_FOUND, "Could not find number id while validating the number ");
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Number id [" + numberId + "] successfully validated ");
        }
        return numberId;
    }

    public String validateNumber(String number, boolean isException, boolean isExist) {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to validate number[" + number + "] ");
        }
        if(number==null) {
            // This form of thrw receives isException; whenever that call returns, the method
            // yields null, so callers must be ready for a null result.
            exception.thrw(ExceptionManager.NVOIP_NUMBER_NUMBER_NOT_FOUND, "Could not find number while validating number because it is empty ", isException);
            return null;
        }
        return number;
    }
}
