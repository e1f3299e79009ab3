/*
 * Holds general input checks: turning an IP literal, or optionally a host name, into an unsigned
 * 32-bit number, and testing whether a value can be pasted into a switch command without splitting
 * it. Failures come back as 0 or false, except an empty address, which is also passed to thrw. One
 * lazily created instance is shared through instance().
 */
package com.syratec.frontend.validation;

import com.syratec.frontend.manager.ExceptionManager;
import com.google.common.net.InetAddresses;
import com.google.common.primitives.UnsignedInts;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationManager {

    private static volatile ValidationManager validationManager = null;
    private static final Logger logger = LoggerFactory.getLogger(ValidationManager.class);
    private static final ExceptionManager exception = ExceptionManager.instance();

    public static ValidationManager instance() {
        if (validationManager == null) {
            synchronized (ValidationManager.class) {
                if (validationManager == null) {
                    validationManager = new ValidationManager();
                }
            }
        }
        return validationManager;
    }

    /**
     * When the text is not an IP literal, handleDomainName false returns 0 at once and true
     * retries it as a host name.
     */
    public long validateIpAddress(String ipAddress, boolean handleDomainName) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            exception.thrw(ExceptionManager.NVOIP_VALIDATION_IP_ADDRESS_NOT_FOUND, "Could not validate the ip address because it is empty ");
            return 0;
        }
        try {
            InetAddress addr = InetAddresses.forString(ipAddress);
            if (logger.isDebugEnabled()) {
                logger.debug("validateIpAddress returning:" + UnsignedInts.toLong(InetAddresses.coerceToInteger(addr)));
            }
            return UnsignedInts.toLong(InetAddresses.coerceToInteger(addr));
        } catch (Exception e) {
            if (!handleDomainName) {
                logger.warn("validateIpAddress exception:" + e.getMessage());
                return 0;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("validateIpAddress exception:" + e.getMessage() + " checking if it is domain name:" + ipAddress);
                }
                try {
                    // getByName may query DNS and block; its result is converted the same way as a
                    // literal.
                    InetAddress addr = InetAddress.getByName(ipAddress);
                    if (logger.isDebugEnabled()) {
                        logger.debug("validateIpAddress: returning:" + UnsignedInts.toLong(InetAddresses.coerceToInteger(addr)));
                    }
                    return UnsignedInts.toLong(InetAddresses.coerceToInteger(addr));
                } catch (UnknownHostException e1) {
                    logger.warn("UnknownHostException exception:" + e.getMessage() + " not a proper IP address OR a domain name:" + ipAddress);
                    return 0;
                }
            }
        }
    }

    /**
     * A value pasted unquoted into a switch command: an originate's {var=value,...} block, its dial
     * string or a uuid_setvar_multi list, where whitespace, control characters or ;,'"{}[]^\ would
     * end it and add variables, arguments or commands.
     */
    public boolean isValidOriginateValue(String value) {
        return isValidOriginateValue(value, ";,'\"{}[]^\\");
    }

    /**
     * The same with the caller's own set of refused characters besides whitespace and control
     * characters, for values whose place in the command allows some of the default ones.
     */
    public boolean isValidOriginateValue(String value, String refused) {
        // An empty value has nothing to refuse and returns true; a null value or refused set
        // throws NullPointerException.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c) || refused.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

}
